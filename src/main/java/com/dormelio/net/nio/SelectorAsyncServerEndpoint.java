package com.dormelio.net.nio;

import com.dormelio.net.AsyncConnectionHandler;
import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncServerEndpoint;
import com.dormelio.util.Debug;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.SelectionKey;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.StringTokenizer;

/**
 * A SelectorAsyncServerEndpoint manages a non-blocking server socket.  It accepts incoming
 * connection requests and passes each new connection to the chain of configured connection
 * handlers, without blocking the accepting side.
 */
public class SelectorAsyncServerEndpoint extends AsyncServerEndpoint {
  private ServerSocketChannel chnl;
  private Runnable acceptProc;

  private AsyncConnectionHandler handlerHead = null;
  private AsyncConnectionHandler handlerTail = null;

  private AsyncIOState ioState = null;

  //----------------------------------------------------------------------------------------
  // Nested Classes
  //----------------------------------------------------------------------------------------
  private static class ServerIOState extends AsyncIOState {
    public ServerIOState(SelectorAsyncServerEndpoint parent, ServerSocketChannel chnl) throws IOException {
      super(chnl);
      this.parent = parent;
    }

    public Runnable getAcceptProc() {
      return parent.acceptProc;
    }

    private final SelectorAsyncServerEndpoint parent;
  }

  /**
   * An AsyncCloser is used to asynchronously close an endpoint.  It performs the shutdown in
   * its own thread, allowing the endpoint to be closed while it is polling on I/O for example.
   */
  private static class AsyncCloser extends Thread {
    public AsyncCloser(SelectorAsyncServerEndpoint sep) {
      super("AsyncCloser-" + sep.getLocalPort());
      this.sep = sep;
      // Daemon thread, so a pending close does not keep the JVM alive.
      setDaemon(true);
    }

    @SuppressWarnings("synthetic-access")
    public void run() {
      try {
        // The channel is closed first, so a concurrent doAccept stops with ClosedChannelException
        // before the I/O state is unregistered.
        sep.chnl.close();
        sep.ioState.unregister();
        // With no listener, the close completes silently.
        if (sep.listener == null)
          return;
        try {
          sep.listener.asyncClose(sep);
        }
        catch (Throwable t) {
          Debug.exception(this, "run", t, true);
        }
      }
      catch (IOException iox) {
        if (sep.listener == null)
          return;
        try {
          sep.listener.asyncException(sep, iox);
        }
        catch (Throwable t) {
          Debug.exception(this, "run", t, true);
        }
      }
    }

    SelectorAsyncServerEndpoint sep;
  }

  /**
   * The AsyncConnector is used to establish a new connection asynchronously, that is
   * processing does not block the server doing an accept.
   */
  private class AsyncConnector implements Runnable {
    SocketChannel chnl;

    public AsyncConnector(SocketChannel c) {
      this.chnl = c;
    }

    public void run() {

      try {
        AsyncEndpoint aep = new SelectorAsyncEndpoint(this.chnl);
        // The connection is passed to the first handler in the chain built by parseProtocols.
        handlerHead.process(aep, listener);
      }
      catch (IOException iox) {
        Debug.error(this, "run", "I/O Exception setting up endpoint " + iox);
        // The socket is closed here because no endpoint took ownership of it.
        try {
          this.chnl.close();
        }
        catch (IOException ignore) {
        }
      }
    }
  }

  //----------------------------------------------------------------------------------------
  // Constructor
  //

  public SelectorAsyncServerEndpoint() throws IOException {
    if (!AsyncIOManager.isAvailable())
      throw new IOException("no AsyncIO manager available.");

    acceptProc = new Runnable() {
      public void run() {
        doAccept();
      }
    };
  }

  //----------------------------------------------------------------------------------------
  // Public Methods
  //

  /**
   * This sets the list of supported protocols for this endpoint and binds the server socket.
   * This is a comma-separated list (without spaces).  The list may contain at most one
   * "universal" protocol, which is always placed at the end of the handler chain.  If a protocol
   * is unsupported or more than one universal protocol is given, an IOException is thrown.
   */
  public void parseProtocols(String protocols) throws IOException {
    StringTokenizer parser = new StringTokenizer(protocols, ",");
    AsyncConnectionHandler universal = null;

    // The chain is rebuilt from scratch on each call, so an earlier configuration is discarded.
    handlerTail = null;
    handlerHead = null;

    while (parser.hasMoreTokens()) {
      String token = parser.nextToken();
      AsyncConnectionHandler handler = getConnectionHandler(token);

      if (handler == null)
        throw new IOException("Unsupported protocol '" + token + "'");

      if (handler.isUniversal()) {
        if (universal != null)
          throw new IOException("Multiple universal protocols specified - " + token);
        universal = handler;
      }
      else {
        if (handlerTail != null)
          handlerTail.setNext(handler);
        else
          handlerHead = handler;
        handlerTail = handler;
      }
    }

    // The universal handler always goes last, whatever its position in the list. For example,
    // "a,u,b" with u universal gives the chain a -> b -> u.
    if (universal != null) {
      if (handlerTail != null)
        handlerTail.setNext(universal);
      else
        handlerHead = universal;

      handlerTail = universal;
    }

    InetSocketAddress isa;
    if (bindAddr != null) {
      isa = new InetSocketAddress(bindAddr, port);
    }
    else {
      isa = new InetSocketAddress(port);
    }

    chnl = ServerSocketChannel.open();
    try {
      chnl.socket().bind(isa, backlog);
    }
    catch (IOException iox) {
      // Close the unbound channel so a failed bind does not leak it.
      chnl.close();
      throw iox;
    }
    // When port 0 was requested, this records the port the system actually assigned.
    port = chnl.socket().getLocalPort();
    // A channel must be non-blocking before it can be registered for selection.
    chnl.configureBlocking(false);

    ioState = new ServerIOState(this, chnl);
    ioState.addOp(SelectionKey.OP_ACCEPT);
  }

  /**
   * This initiates an asynchronous close of this end point.  The listener is notified through a
   * callback when the close of the server has been finished.  At that point, no new connections
   * will be accepted, but ongoing connections must be individually shutdown.
   */
  public void beginClose() {
    new AsyncCloser(this).start();
  }

  /**
   * This accepts all pending connections and hands each one to the I/O state to be set up,
   * then registers interest in further accepts.
   */
  private void doAccept() {
    try {
      // On a non-blocking channel accept() returns null when nothing is pending, which ends this
      // loop without blocking.
      for (SocketChannel c; (c = this.chnl.accept()) != null;) {
        // Endpoint setup and handler processing run through the I/O state, so the accept loop
        // never waits on one connection.
        ioState.run(new AsyncConnector(c));
      }

      // Accept interest is re-added only after accept() returns null, so the next readiness event
      // is requested once the pending queue has been drained.
      ioState.addOp(SelectionKey.OP_ACCEPT); // nothing left on queue to process
    }
    catch (ClosedChannelException ccx) {
      // The channel has been closed, thus triggering this exception.
    }
    catch (IOException iox) {
      try {
        listener.asyncException(this, iox);
      }
      catch (Throwable t) {
        Debug.exception(this, "doAccept", t, true);
      }
    }
  }

  /**
   * Load ConnectionHandler associated with the specified protocol.  This looks for
   * <code><i>Protocol</i>AsyncConnectionHandler</code> in the
   * <code>com.dormelio.net.<i>protocol</i></code> package and then uses reflection to construct
   * an instance of the handler.
   *
   * @param   method is the name of the desired protocol.
   *
   * @return  an initialized AsyncConnectionHandler instance, or <code>null</code> if the specified
   *            handler could not be found.
   */
  private AsyncConnectionHandler getConnectionHandler(String method) throws IOException {
    AsyncConnectionHandler handler = null;

    try {
      // Only the first letter is upper-cased. For example, "xYZ" loads
      // com.dormelio.net.xyz.XyzAsyncConnectionHandler.
      String name = method.substring(0, 1).toUpperCase()
                    + method.substring(1).toLowerCase();
      Class cls = Class.forName("com.dormelio.net." + name.toLowerCase()
                                + "." + name + "AsyncConnectionHandler");
      handler = (AsyncConnectionHandler) cls.newInstance();
    }
    catch (ClassNotFoundException cnfx) {
    }
    catch (Throwable t) {
      throw new IOException("Protocol '" + method + "' handler failed: " + t, t);
    }

    return handler;
  }
}
