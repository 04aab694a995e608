package com.dormelio.net;

import com.dormelio.compatibility.CThread;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.StringTokenizer;

/**
 * This class encapsulates a server socket. It runs in a separate thread
 * to monitor that socket in the background. When an incoming connection
 * is detected, this class will look at the input from it to determine
 * which type of tunneling, if any, is being used.
 */
public class EndpointListener
implements Runnable
{
    private int port = 0;
    private InetAddress bindAddr = null;
    private int backlog = 50;
    private int soTimeout = 0;
    private Object lock = new Object();
    private ServerSocket socket = null;
    private LinkedList queue = null;
    private Thread thread = null;
    private LinkedList handlers = new LinkedList();

    /**
     * Construct a new instance.
     *
     * @param   protocols   the comma-separated list of the desired
     *                      protocols, in order of precedence ('Direct'
     *                      is always assumed, regardless of it's
     *                      presence or absence). Each element of the
     *                      list MUST be a tunneling method for which
     *                      isTunnelMethodAvailable() returns true.
     * @param   port    the port on which to listen.
     *
     * @throws  EndpointException if the protocols list is invalid.
     * @throws  IOException if the socket can't be opened.
     */
    public EndpointListener(String protocols, int port)
    throws IOException
    {
        this(protocols, port, 50, null);
    }

    /**
     * Construct a new instance.
     *
     * @param   protocols   the comma-separated list of the desired
     *                      protocols, in order of precedence ('Direct'
     *                      is always assumed, regardless of it's
     *                      presence or absence). Each element of the
     *                      list MUST be a tunneling method for which
     *                      isTunnelMethodAvailable() returns true.
     * @param   port        the port on which to listen.
     * @param   backlog     the queue length used for the socket that's
     *                      listening for connections.
     *
     * @throws  EndpointException if the protocols list is invalid.
     * @throws  IOException if the socket can't be opened.
     */
    public EndpointListener(String protocols, int port, int backlog)
    throws IOException
    {
        this(protocols, port, backlog, null);
    }

    /**
     * Construct a new instance.
     *
     * @param   protocols   the comma-separated list of the desired
     *                      protocols, in order of precedence ('Direct'
     *                      is always assumed, regardless of it's
     *                      presence or absence). Each element of the
     *                      list MUST be a tunneling method for which
     *                      isTunnelMethodAvailable() returns true.
     * @param   port        the port on which to listen.
     * @param   backlog     the queue length used for the socket that's
     *                      listening for connections.
     * @param   bindAddr    the address to bind to.
     *
     * @throws  EndpointException if the protocols list is invalid.
     * @throws  IOException if the socket can't be opened.
     */
    public EndpointListener(String protocols, int port, int backlog,
                            InetAddress bindAddr)
    throws IOException
    {
        this.port = port;
        this.bindAddr = bindAddr;
        this.backlog = backlog;
        parseProtocols(protocols);
    }

    /**
     * Accept an incoming connection.
     *
     * @return  a valid Endpoint.
     * @throws  IOException on a socket error.
     */
    public Endpoint accept()
    throws IOException
    {
        // Fields are copied to locals so a concurrent close() that nulls them cannot cause a
        // NullPointerException part-way through.
        ServerSocket serverSocket = this.socket;
        LinkedList    pending      = this.queue;

        if(pending != null)
        {
            Object obj = null;
            synchronized(pending)
            {
                long timeoutAt;
                // soTimeout is in seconds, and the deadline is fixed once so spurious wakeups do
                // not extend the total wait. For example, 5 gives at most 5000 ms overall.
                if(soTimeout <= 0)
                    timeoutAt = -1;
                else
                    timeoutAt = System.currentTimeMillis() + (soTimeout * 1000);

                while(pending.isEmpty())
                {
                    if(timeoutAt > 0)
                    {
                      long now = System.currentTimeMillis();
                      long delay = timeoutAt - now;
                      if(delay <= 0)
                        throw new InterruptedIOException();

                        try
                        {
                            pending.wait(delay);
                            // After a timed wait the loop re-checks the queue and recomputes the
                            // remaining delay.
                            continue;
                        }
                        catch(InterruptedException ex)
                        {
                            throw new InterruptedIOException();
                        }
                    }
                    else
                    {
                        try
                        {
                            pending.wait();
                        }
                        catch(InterruptedException ex)
                        {
                            throw new InterruptedIOException();
                        }
                    }
                }
                obj = pending.removeFirst();
            }

            // IOException items are rethrown to the caller, including the marker queued by
            // close().
            if(obj instanceof IOException)
                throw (IOException) obj;

            if(obj instanceof Endpoint)
                return ((Endpoint) obj);

            throw new IllegalStateException("Invalid object in EndpointListener" +
                                            " queue.");
        }

        if(serverSocket != null)
        {
            Socket s = serverSocket.accept();
            return new ProxyEndpoint(s);
        }

        throw new SocketException("Socket is closed");
    }

    /**
     * Test whether the listener is closed.
     *
     * @return  true if closed, false otherwise.
     */
    public boolean isClosed()
    {
        boolean closed = false;

        synchronized(lock)
        {
            // In direct mode queue is always null, so the listener counts as closed once the
            // socket is gone.
            closed = socket == null && queue == null;
        }

        return closed;
    }

    /**
     * Close this listener. This method closes it's socket, terminates it's
     * thread, and clears it's connection queue. If the listener is already
     * closed, there will be no effect from this call.
     */
    public void close()
    {
        // Locks are taken in the order lock, then queue.
        synchronized(lock)
        {
            if(socket != null)
            {
                try { socket.close(); }
                catch(IOException ex) { }
                socket = null;
            }
            if(queue != null)
            {
                synchronized(queue)
                {
                    for(Iterator i = queue.iterator(); i.hasNext(); )
                    {
                        Object obj = i.next();
                        // Queued endpoints that no caller accepted are force-closed.
                        if(obj instanceof Endpoint)
                            ((Endpoint) obj).closeForce();
                    }
                    queue.clear();
                    // The marker is added after clearing, so a thread already waiting in accept()
                    // on this queue wakes and throws it. Later calls find queue null and fall
                    // through to the socket check.
                    queue.addFirst(new SocketException("Socket is closed"));
                    queue.notifyAll();
                    queue = null;
                }
            }
            if(thread != null)
            {
                // The socket is already closed at this point, so the background thread's accept
                // fails, and the interrupt reaches it if it is blocked elsewhere.
                thread.interrupt();
                thread = null;
            }
        }
    }

    /**
     * Calls close(), but will not throw any exceptions for any reason.
     */
    public void closeForce() {
        try
        {
            this.close();
        }
        catch (Throwable t)
        {
            // ignore
        }
    }

    /**
     * Get the SO_TIMEOUT value on the client socket.
     *
     * @return  the timeout, in seconds. 0 means no timeout.
     * @see     #setSoTimeout
     */
    public int getSoTimeout()
    {
        return this.soTimeout;
    }

    /**
     * Set the SO_TIMEOUT value on the client socket.
     *
     * @param   timeout the timeout in seconds. 0 means no timeout.
     * @throws  SocketException if the timeout value is bogus, or if the
     *          socket is closed.
     * @see     #getSoTimeout
     */
    public void setSoTimeout(int timeout)
    throws SocketException
    {
        synchronized(lock)
        {
            this.soTimeout = timeout;

            // with a queue, accept() times its own wait
            if(this.socket != null && this.queue == null)
                this.socket.setSoTimeout(timeout * 1000);
        }
    }

    /**
     * Get the local port on which we're listening.
     *
     * @return  the port number.
     */
    public int getLocalPort()
    {
        return this.port;
    }

    /**
     * Get the address to which we're bound.
     *
     * @return  the address.
     */
    public InetAddress getInetAddress()
    {
        return this.bindAddr;
    }

    /**
     * Determine whether the given tunneling method is available.
     *
     * @param   name    the name of the tunneling method to check.
     * @return  true if the method is available, false otherwise.
     */
    public static boolean isTunnelMethodAvailable(String name)
    {
        return getConnectionHandler(name) != null;
    }

    /**
     * Validate and parse the protocols list.
     *
     * @param   protocols   the comma-separated list of protocols.
     * @throws  IOException on a socket error.
     */
    private void parseProtocols(String protocols)
    throws IOException
    {
        StringTokenizer parser = new StringTokenizer(protocols, ",");
        // direct stays true only if every token is "Direct" or the list is empty. In that case no
        // thread is started and accept() uses the socket directly. Each token, "Direct" included,
        // must resolve to a ConnectionHandler class.
        boolean direct = true;
        String universalName = null;
        ConnectionHandler universalHandler = null;

        while(parser.hasMoreTokens())
        {
            String token = parser.nextToken().trim();

            if(!token.equalsIgnoreCase("Direct"))
                direct = false;

            ConnectionHandler handler = getConnectionHandler(token);
            if(handler == null)
                throw new EndpointException("Handler for protocol '" +
                                            token + "' not found.");

            // A universal handler accepts any connection, so at most one is allowed. It is
            // appended after all specific handlers so it is tried only when none of them matches.
            if(handler.isUniversal())
            {
                if(universalHandler != null)
                {
                    throw new EndpointException("Only one of '" + token +
                                                "' and '" + universalName +
                                                "' may be specified as " +
                                                "tunneling methods, as both " +
                                                "will accept ANY connection.");
                }
                universalHandler = handler;
                universalName = token;
            }
            else
            {
                handlers.addLast(handler);
            }
        }

        if(universalHandler != null)
            handlers.addLast(universalHandler);

        synchronized(lock)
        {
            // Port 0 and a null bindAddr are resolved by the socket. Reading them back makes
            // getLocalPort() and getInetAddress() report the actual values.
            socket = new ServerSocket(port, backlog, bindAddr);
            bindAddr = socket.getInetAddress();
            port = socket.getLocalPort();

            if(!direct)
            {
                queue = new LinkedList();
                thread = new CThread(this);
                // A daemon thread does not keep the JVM alive.
                thread.setDaemon(true);
                thread.setPriority(Thread.NORM_PRIORITY);
                thread.start();
            }
        }
    }

    /**
     * Retrieve the appropriate connection handler for the given
     * method name.
     *
     * @param   method  the name of the method.
     * @return  an instance of the appropriate connection handler, or
     *          null if no such instance could be created.
     */
    private static ConnectionHandler getConnectionHandler(String method)
    {
        // An empty name returns null here, before the substring calls below would throw.
        if(method.length() == 0)
            return null;

        // Capitalize the first letter of name.
        String name = method.substring(0, 1).toUpperCase() +
                      method.substring(1).toLowerCase();

        // Construct the path and attempt to load the class.
        String hPath = "com.dormelio.net." + name.toLowerCase() + "." +
                       name + "ConnectionHandler";

        Class hClass = null;
        try
        {
            hClass = Class.forName(hPath);
        }
        catch(ClassNotFoundException ex)
        {
            return null;
        }

        // Try and instantiate the class.
        try
        {
            return (ConnectionHandler) hClass.newInstance();
        }
        catch (Exception ex)
        {
            return null;
        }
    }

    /**
     * Background loop: accepts incoming connections and hands each one
     * to the first handler that recognizes it. Unrecognized connections
     * are closed.
     */
    public void run()
    {
        ServerSocket mySocket = this.socket;
        LinkedList   myQueue  = this.queue;

        // In direct mode accept() uses the socket itself and there is nothing to do.
        if(myQueue == null)
            return;

        while(!isClosed())
        {
            Socket s = null;

            try
            {
                s = mySocket.accept();
            }
            catch(InterruptedIOException timeout)
            {
                // A timeout is passed to accept() as an item and the loop keeps listening.
                synchronized(myQueue)
                {
                  myQueue.addLast( timeout);
                  myQueue.notifyAll();
                }
                continue;
            }
            catch(IOException ex)
            {
                synchronized(myQueue)
                {
                    myQueue.addLast(ex);
                    myQueue.notifyAll();
                }
                synchronized(lock)
                {
                    // Clearing queue before close() makes close() skip draining it, so the
                    // IOException just queued stays there for a thread waiting in accept().
                    queue = null;
                    thread = null;
                    close();
                }
                return;
            }

            ProxyEndpoint ep = new ProxyEndpoint(s);

            for(Iterator i = handlers.iterator(); i.hasNext(); )
            {
                ConnectionHandler h = (ConnectionHandler) i.next();
                // The first handler whose check succeeds takes ownership of the connection. It
                // must put only Endpoint or IOException items on the queue, since accept() rejects
                // anything else.
                if(h.check(ep))
                {
                    h.accept(ep, myQueue);
                    ep = null;
                    break;
                }
            }
            // Connections no handler claimed are closed here.
            if(ep != null) {
                try
                {
                    ep.close();
                }
                catch (Throwable t)
                {
                    // ignore
                }
            }
        }
    }
}
