/*
 * Tunnels one byte stream over HTTP requests to a gateway, reached through a proxy or, with the
 * "direct" route option, at the target itself. Construction parses the options, resolves where to
 * connect and runs init. init opens a control connection through connect, which repeats an
 * authenticated ping until the proxy accepts it, then sends an INIT request carrying a
 * key-exchange challenge and reads back a session ID, the gateway's challenge and a mode. In mode
 * 1 the control connection carries both directions through two circular buffers. In mode 2 it
 * becomes the write connection, and the first alternate-port caller to succeed becomes the read
 * connection. Connections then hand themselves over through readAttach/writeAttach and
 * readDetach/writeDetach under rLock/wLock, and close ends with a hangup request that names the
 * session.
 */
package com.dormelio.net.http;

import com.dormelio.net.AbstractEndpoint;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointOptions;
import com.dormelio.net.NetDebug;
import com.dormelio.net.ProxySocket;
import com.dormelio.net.httpCommon.HttpSequenceProvider;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.net.httpCommon.ProxyAuthenticator;
import com.dormelio.util.Debug;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * The class passes itself twice to each HttpClientConnection it builds, so every connection
 * reaches the same handler, lock and sequence state.
 */
public class HttpEndpoint extends AbstractEndpoint implements Endpoint, HttpDataHandler, HttpSequenceProvider
{
    /**
     * Capacity of each of the two circular buffers used in mode 1.
     */
    private static final int BUFFER_SIZE = 64 * 1024;

    //
    //  Options for duplex mode
    //
    public static final String OPT_DUPLEX = "duplex";
    /**
     * parseOptions stores the index of the matching entry as the option byte, so the order here
     * must match the constants below: "half" sits at index 1, which equals OPT_HALF_DUPLEX.
     */
    public static final String[] OPT_DUPLEX_VALUES = { "auto", "half", "full" };
    private static final byte OPT_AUTO_DUPLEX = 0;
    private static final byte OPT_HALF_DUPLEX = 1;
    private static final byte OPT_FULL_DUPLEX = 2;

    //
    //  Options for routing mode
    //
    public static final String OPT_ROUTE = "route";
    /**
     * Index order must match OPT_ROUTE_PROXY (0) and OPT_ROUTE_DIRECT (1), for the same reason as
     * the duplex list.
     */
    public static final String[] OPT_ROUTE_VALUES = { "proxy", "direct" };
    private static final byte OPT_ROUTE_PROXY = 0;
    private static final byte OPT_ROUTE_DIRECT = 1;

    /**
     * Ports tried by alternate callers in addition to targetPort; an entry equal to targetPort is
     * skipped because the first caller already uses that port.
     */
    private static final int[] ALT_PORTS = { 80, 443, 8080 };
    /**
     * Milliseconds init waits in mode 2 for an alternate caller to supply the read connection.
     */
    private static final long CONNECT_TIMEOUT = 20000;

    /**
     * Class-wide counter, so it is guarded by a static lock; it only numbers connect attempts in
     * debug messages, across all endpoints.
     */
    private static Object seqLock = new Object();
    private static int connectSeq = 1;

    //
    //  Variables used in all modes
    //
    private HttpConnection cBoth = null;
    /**
     * cBoth is set only in mode 1. cRead and cWrite are set only in mode 2, where cWrite is built
     * on the control connection and cRead on the first alternate connection.
     */
    private HttpConnection cRead = null;
    private HttpConnection cWrite = null;
    /**
     * inBuf and outBuf exist only in mode 1. inBuf gathers bytes from attached read connections
     * for the user's input stream, outBuf holds the user's output until a write connection
     * attaches, and copyBuf is the 4096-byte scratch area for both transfers.
     */
    private CircularBuffer inBuf = null;
    private CircularBuffer outBuf = null;
    private byte[] copyBuf = null;
    /**
     * One key-exchange object is shared by init, every alternate caller, every connection and
     * sendHangup. Its challenge goes out in the INIT body, and the gateway's challenge is stored
     * with setResponse before any caller is told to authenticate.
     */
    private DiffieHellman auth = new DiffieHellman();

    //
    //  Attached connections
    //
    private Object rLock = new Object();
    /**
     * rLock guards aRead and wLock guards aWrite. Each is also the monitor that readAttach or
     * writeAttach waits on in mode 2 while a connection stays attached.
     */
    private Object wLock = new Object();
    /**
     * At most one connection is attached per direction; attaching while one is set throws
     * IllegalStateException.
     */
    private HttpConnection aRead = null;
    private HttpConnection aWrite = null;

    //
    //  Endpoint attributes
    //
    private EndpointOptions rOpts = new EndpointOptions();
    /**
     * rOpts and wOpts hold the attached endpoint's own socket options, saved at attach time and
     * put back after detach.
     */
    private EndpointOptions wOpts = new EndpointOptions();
    /**
     * Options set by the user through this endpoint. They are applied to a connection's endpoint
     * only while it is attached in mode 2, and they give inBuf its read timeout.
     */
    private EndpointOptions opts = new EndpointOptions();
    /**
     * Overwritten by every connect call on this endpoint, so they describe the most recently
     * opened socket.
     */
    private InetAddress localAddr = null;
    private int localPort = -1;
    private String targetHost = null;
    private int targetPort = 80;
    private InetAddress proxyAddr = null;
    private int proxyPort = 80;
    /**
     * session stays -1 until init reads it from the INIT response. sequence counts request numbers
     * upward from 1.
     */
    private int session = -1;
    private int sequence = 1;
    private HashSet callers = new HashSet();
    /**
     * Proxy authentication state shared by connect for the control connection, the INIT request,
     * the mode 1 and mode 2 client connections and the hangup request.
     */
    private ProxyAuthenticator proxy = new ProxyAuthenticator();

    //
    //  Connection mode: -2 closed/refused, -1 server error, 0 not yet
    //  connected, 1 single connection, 2 separate read and write connections.
    //
    private int mode = 0;

    /**
     * auto accepts either mode the gateway picks, half never starts alternate callers, and full
     * makes init fail if the gateway answers with mode 1.
     */
    private byte optDuplex = OPT_AUTO_DUPLEX;
    /**
     * With the default proxy route, the gateway request goes to the proxy address and port given
     * to the constructor.
     */
    private byte optRoute = OPT_ROUTE_PROXY;

    //
    //  I/O Streams handed out to the user
    //
    private OutputStream ostr = null;
    /**
     * Created on first request according to mode and then reused. Callers of getInputStream
     * receive userIstr, a wrapper with a 64-byte pushback buffer, never istr itself.
     */
    private InputStream istr = null;
    private PushbackInputStream userIstr = null;

    //
    //  Construct a new endpoint for a host:port and proxy identified
    //  by name.
    //
    public HttpEndpoint(String targetHost, int targetPort, String proxyHost,
                        int proxyPort, HashMap options)
        throws UnknownHostException, IOException
    {
        // Options are parsed first because the route decides whether proxyHost is used at all.
        parseOptions(options);

        this.targetHost = targetHost;
        this.targetPort = targetPort;

        if(optRoute == OPT_ROUTE_PROXY)
        {
            // Resolution failure throws UnknownHostException before any socket is opened.
            proxyAddr = InetAddress.getByName(proxyHost);
            this.proxyPort = proxyPort;
        }
        else
        {
            // Direct route: the gateway is contacted at the target itself, and proxyHost and
            // proxyPort are ignored.
            proxyAddr = InetAddress.getByName(targetHost);
            this.proxyPort = targetPort;
        }

        // Blocks until the tunnel is up; if it throws, the constructor fails and no endpoint is
        // returned.
        init();
    }

    //
    //  Construct a new endpoint for a host:port and proxy identified
    //  by InetAddress.
    //
    public HttpEndpoint(InetAddress targetAddr, int targetPort,
                        InetAddress proxyAddr, int proxyPort, HashMap options)
        throws IOException
    {
        parseOptions(options);

        // Stored as a numeric address string, so getInetAddress turns it back into an address
        // without a name lookup.
        targetHost = targetAddr.getHostAddress();
        this.targetPort = targetPort;

        if(optRoute == OPT_ROUTE_PROXY)
        {
            this.proxyAddr = proxyAddr;
            this.proxyPort = proxyPort;
        }
        else
        {
            // Direct route: the given proxy address and port are ignored.
            this.proxyAddr = targetAddr;
            this.proxyPort = targetPort;
        }

        init();
    }

    //
    //  Parse option value lists.
    //
    //  HttpEndpoint only accepts values in the lists in the static variables
    //  of this class (eg. OPT_DUPLEX_VALUES).  Anything else is ignored.
    //
    private void parseOptions(HashMap opts)
    {
        // A null map keeps the defaults, auto duplex and proxy route.
        if(opts == null)
            return;

        if(opts.containsKey(OPT_DUPLEX))
        {
            // The value must be a String or the cast throws. A value matching no entry leaves the
            // default; for example "FULL" matches index 2 and sets OPT_FULL_DUPLEX.
            String value = (String)opts.get(OPT_DUPLEX);

            for(byte i = 0; i < OPT_DUPLEX_VALUES.length; i++)
            {
                if(value.equalsIgnoreCase(OPT_DUPLEX_VALUES[i]))
                {
                    optDuplex = i;
                    break;
                }
            }
        }

        if(opts.containsKey(OPT_ROUTE))
        {
            // Same matching as the duplex option; for example "Direct" matches index 1.
            String value = (String)opts.get(OPT_ROUTE);

            for(byte i = 0; i < OPT_ROUTE_VALUES.length; i++)
            {
                if(value.equalsIgnoreCase(OPT_ROUTE_VALUES[i]))
                {
                    optRoute = i;
                    break;
                }
            }
        }
    }

    //
    //  Proxy connection initialization.  Stream caller initializes
    //  and attaches endpoints via calls to readAttach(), writeAttach(),
    //  readDetach() and writeDetach().
    //
    private void init()
        throws IOException
    {
        Endpoint ep = null;
        DataInputStream istr = null;
        DataOutputStream ostr = null;
        NetHttpRequest req = null;

        // Checked before any socket is opened. In direct route proxyPort holds targetPort, so this
        // validates the target port.
        if((proxyPort < 1) || (proxyPort > 65535))
            throw new IOException("Invalid proxy port - " + proxyPort);

        //
        //  Establish the control connection
        //
        ep = connect(targetHost, targetPort, proxyAddr, proxyPort, proxy);

        //
        //  Get I/O streams from the connection
        //
        try
        {
            // ep has already passed the authenticated ping in connect, and the same socket now
            // carries the INIT request.
            istr = new DataInputStream(ep.getInputStream());
            ostr = new DataOutputStream(ep.getOutputStream());

            //
            //  Send the control connection request.
            //
            req = new NetHttpRequest(targetHost, targetPort,
                                     0,
                                     NetHttpRequest.REQ_INIT,
                                     0, 0, DiffieHellman.getChallengeLength(), false);
            // Uses the same ProxyAuthenticator instance that connect used for the ping on this
            // socket.
            proxy.authenticate(req);
            // The declared body length is the challenge length, so the challenge bytes written
            // next must be exactly that long.
            req.send(ostr);

            //
            //  Send authentication data.
            //
            ostr.write(auth.getChallenge().getBytes());

            //
            //  Obtain the gateway's response
            //
            NetHttpResponse resp = new NetHttpResponse(istr);

            // The return value is ignored here; only the status code checked next decides success.
            proxy.checkResponse(resp);

            if(resp.getCode() != 200)
                throw new IOException(
                    "Connection failed - invalid response from server.\n"
                    + resp.toString());

            //
            //  Read session ID and authentication data
            //
            if(resp.getLength() != 8 + DiffieHellman.getChallengeLength())
                throw new IOException("Connection failed - Invalid response from server.");

            // The body is a 4-byte session ID, the gateway's challenge, then a 4-byte mode, which
            // is why the length check above adds 8 to the challenge length. The session is read
            // before the alternate callers start.
            session = istr.readInt();

            //
            //  Start connection threads to attempt connection on alternate ports.
            //
            if(optDuplex != OPT_HALF_DUPLEX)
            {
                // callers is guarded by this because altFailed and altConnected change it from the
                // callers' own threads.
                synchronized(this)
                {
                    HttpAltCaller caller;

                    // The first caller tries targetPort itself on the configured proxy port.
                    caller = new HttpAltCaller(targetHost, targetPort,
                                               proxyAddr, proxyPort,
                                               auth, this);
                    callers.add(caller);
                    caller.start();

                    for(int i = 0; i < ALT_PORTS.length; i++)
                    {
                        // For example, with targetPort 443 the callers use 443, 80 and 8080, three
                        // in total; with targetPort 5000 there are four.
                        if(ALT_PORTS[i] != targetPort)
                        {
                            // In direct route the gateway is the target itself, so the alternate
                            // port is used for the socket as well.
                            if(optRoute == OPT_ROUTE_DIRECT)
                            {
                                //
                                //  Direct routing - use the alternate port
                                //  as the proxy port too.
                                //
                                caller = new HttpAltCaller(targetHost,
                                                           ALT_PORTS[i],
                                                           proxyAddr,
                                                           ALT_PORTS[i],
                                                           auth, this);
                            }
                            else
                            {
                                //
                                //  Normal proxy operation - use standard port.
                                //
                                caller = new HttpAltCaller(targetHost,
                                                           ALT_PORTS[i],
                                                           proxyAddr,
                                                           proxyPort,
                                                           auth, this);
                            }

                            callers.add(caller);
                            caller.start();
                        }
                    }
                }
            }

            //
            //  At this point all alternate port connection requests are running.  We
            //  read the host's authentication string and hand it to each alternate
            //  port caller so they can authenticate.
            //
            byte[] authRaw = new byte[DiffieHellman.getChallengeLength()];

            // Blocks until all challenge bytes arrive or throws EOFException.
            istr.readFully(authRaw);

            // Converted with the platform default charset, as the outgoing challenge was with
            // getBytes.
            auth.setResponse(new String(authRaw));

            // Only callers still in the set are authenticated; altFailed or altConnected may
            // already have removed some.
            synchronized(this)
            {
                Iterator i = callers.iterator();

                while(i.hasNext())
                {
                    HttpAltCaller caller = (HttpAltCaller)i.next();
                    caller.authenticate(auth);
                }
            }

            // Interpreted as described at the mode field.
            mode = istr.readInt();

            switch(mode)
            {
            // The finally block below still aborts the alternate callers on these error paths.
            case -1:
                ep.closeForce();
                throw new IOException("Connection failed - server error.");

            case -2:
                ep.closeForce();
                throw new IOException("Connection refused by server.");

            case 1:
                // Full duplex was required but the gateway offered only a single connection.
                if(optDuplex == OPT_FULL_DUPLEX)
                {
                    ep.closeForce();
                    throw new IOException("Unable to establish Full Duplex tunnel.");
                }

                inBuf = new CircularBuffer(BUFFER_SIZE);
                // The read timeout comes from opts; setSoTimeout later updates it on this buffer
                // too.
                inBuf.setExceptionMode(1);
                inBuf.setReadTimeout(opts.getSoTimeout());

                outBuf = new CircularBuffer(BUFFER_SIZE);
                outBuf.setExceptionMode(2);

                copyBuf = new byte[4096];

                // In mode 1 the control connection carries both directions.
                cBoth = new HttpClientConnection(ep, istr, ostr, proxy,
                                                 targetHost, targetPort,
                                                 session, auth, this, this,
                                                 HttpConnection.HALF_DUPLEX);

                break;

            case 2:
                // In mode 2 the control connection carries only the write direction.
                cWrite = new HttpClientConnection(ep, istr, ostr, proxy,
                                                  targetHost, targetPort,
                                                  session, auth, this, this,
                                                  HttpConnection.FULL_DUPLEX_WRITE);

                //
                //  Wait for the alternate connection.
                //
                synchronized(this)
                {
                    // altConnected sets cRead and calls notifyAll on this monitor, and wait
                    // releases the monitor so it can get in. delay is recomputed on each pass, so
                    // after a wakeup at 5 s with cRead still null, the loop waits the remaining 15
                    // s.
                    long timeout = System.currentTimeMillis() + CONNECT_TIMEOUT,
                        delay;

                    while((cRead == null) &&
                          ((delay = timeout - System.currentTimeMillis()) > 0))
                        try
                        {
                            wait(delay);
                        }
                        catch(InterruptedException ex)
                        {
                            //  Do nothing
                        }

                    // A timeout is caught below, which closes the control socket and cWrite.
                    if(cRead == null)
                        throw new InterruptedIOException();
                }

                break;
            }
        }
        catch(IOException ex)
        {
            //
            //  Close the control connection and the write connection on it.
            //
            ep.closeForce();

            // cWrite is set only on the mode 2 path.
            if(cWrite != null)
                cWrite.close();

            // Rethrown so the constructor fails.
            throw ex;
        }
        finally
        {
            //
            //  Stop the alternate callers still running.
            //
            synchronized(this)
            {
                // Runs on success too. In mode 1 every caller still listed is aborted. In mode 2
                // the winning caller was already removed by altConnected and is left running.
                Iterator i = callers.iterator();

                while(i.hasNext())
                {
                    HttpAltCaller caller = (HttpAltCaller)i.next();
                    caller.abort();
                }
            }
        }
    }

    //
    //  Connect to the HTTP server.  Returns a socket endpoint
    //  on success.  Throws IOException on failure.
    //
    Endpoint connect(String tHost, int tPort,
                     InetAddress pAddr, int pPort,
                     ProxyAuthenticator auth)
        throws IOException
    {
        // Repeats a ping on one socket until the authenticator reports no further round is needed,
        // reopening the socket whenever it asks for a disconnect. The returned endpoint has all
        // ping response bodies consumed.
        Endpoint ep = null;
        DataInputStream istr = null;
        DataOutputStream ostr = null;
        boolean connect = true;
        boolean retry = true;
        NetHttpRequest req = null;
        NetHttpResponse resp = null;
        int seq = 0;

        // seq only labels this call's debug messages.
        synchronized(seqLock)
        {
            seq = connectSeq++;
        }

        while(retry)
        {
            // True on the first pass and whenever the authenticator last asked for a disconnect.
            if(connect)
            {
                if(ep != null)
                {
                    if(NetDebug.HTTP_AUTH.show())
                        Debug.message(this, "connect",
                                      seq + ": disconnecting.");

                    ep.closeForce();
                }

                if(NetDebug.HTTP_AUTH.show())
                    Debug.message(this, "connect",
                                  seq + ": connecting to " + pAddr + ":" + pPort);

                // Opens a plain socket to the proxy, or to the gateway in direct route.
                ep = EndpointCaller.direct(pAddr, pPort);

                istr = new DataInputStream(ep.getInputStream());
                ostr = new DataOutputStream(ep.getOutputStream());

                //
                //  Save connection data
                //
                localAddr = ep.getLocalAddress();
                // Fields of this endpoint, so they are overwritten on every connect call and
                // reconnect.
                localPort = ep.getLocalPort();

                connect = false;
            }

            //
            //  Send ping request
            //
            req = new NetHttpRequest(tHost, tPort,
                                     0,
                                     NetHttpRequest.REQ_PING,
                                     0, 0, "PING\r\n".length(), false);
            // The body is the 6 bytes of "PING\r\n", matching the declared length and the write
            // below.
            auth.authenticate(req);

            if(NetDebug.HTTP_AUTH.show())
                Debug.message(this, "connect",
                              seq + ": sending ping with auth " +
                              req.getHeader("Proxy-Authorization"));

            req.send(ostr);
            ostr.write("PING\r\n".getBytes());

            //
            //  Read response
            //
            resp = new NetHttpResponse(istr);

            // checkResponse decides whether another ping round is needed, and disconnectRequired
            // whether that round needs a fresh socket.
            retry = auth.checkResponse(resp);
            connect = auth.disconnectRequired();

            if(NetDebug.HTTP_AUTH.show())
                Debug.message(this, "connect",
                              seq + ": received " + resp.getCode() +
                              " response with auth " +
                              resp.getHeader("Proxy-Authenticate"));

            // A non-200 response fails only when no further round follows; otherwise the loop
            // tries again.
            if(!retry && (resp.getCode() != 200))
            {
                ep.closeForce();
                throw new IOException("Connection refused - " + resp.getMessage());
            }

            //
            //  Consume any leftover body text
            //
            int len = resp.getLength();
            // The body is drained so the next request on this socket starts after a complete
            // response. If len is 0 the buffer is empty and the loop is skipped; if len is 600 the
            // reads ask for 256, 256, then 88 bytes.
            byte[] buffer = new byte[Math.min(len, 256)];

            while(len > 0)
            {
                int nToRead = Math.min(len, buffer.length), nRead;

                nRead = istr.read(buffer, 0, nToRead);

                // Premature end of the response body.
                if(nRead < 0)
                    throw new EOFException();

                len -= nRead;
            }
        }

        // The loop ends only after a 200 response with no further round requested.
        return ep;
    }

    /**
     * A target that cannot be resolved falls back to the proxy address.
     */
    public InetAddress getInetAddress()
    {
        if(isClosed())
            throw new IllegalStateException();

        try
        {
            return InetAddress.getByName(targetHost);
        }
        catch (Throwable t)
        {
            return getProxyAddress();
        }
    }

    public int getPort()
    {
        // This accessor and the ones below throw once close has set mode -2.
        if(isClosed())
            throw new IllegalStateException();

        return targetPort;
    }

    public InetAddress getProxyAddress()
    {
        if(isClosed())
            throw new IllegalStateException();

        return proxyAddr;
    }

    public int getProxyPort()
    {
        if(isClosed())
            throw new IllegalStateException();

        return proxyPort;
    }

    public InetAddress getLocalAddress()
    {
        if(isClosed())
            throw new IllegalStateException();

        return localAddr;
    }

    public int getLocalPort()
    {
        if(isClosed())
            throw new IllegalStateException();

        return localPort;
    }

    /**
     * Built once per endpoint. Mode 1 reads from inBuf and mode 2 reads through the attached
     * connection. Modes 0, -1 and -2 throw, so after close a first call fails while a later call
     * returns the existing stream.
     */
    public InputStream getInputStream()
    {
        synchronized(this)
        {
            if(istr == null)
            {
                switch(mode)
                {
                case 1:
                    istr = new QueuedInputStream(inBuf);
                    break;

                case 2:
                    istr = new ConnectionInputStream(this, this);
                    break;

                default:
                    throw new IllegalStateException(
                        "Invalid endpoint mode " + mode);
                }

                // Lets the user push back up to 64 bytes.
                userIstr = new PushbackInputStream(istr, 64);
            }
        }

        return userIstr;
    }

    /**
     * Built once per endpoint: mode 1 writes into outBuf, mode 2 writes through the attached
     * connection, and other modes throw.
     */
    public OutputStream getOutputStream()
    {
        synchronized(this)
        {
            if(ostr == null)
            {
                switch(mode)
                {
                case 1:
                    ostr = new QueuedOutputStream(outBuf);
                    break;

                case 2:
                    ostr = new ConnectionOutputStream(this);
                    break;

                default:
                    throw new IllegalStateException(
                        "Invalid endpoint mode " + mode);
                }
            }
        }

        return ostr;
    }

    public void setTcpNoDelay(boolean on)
    {
        // Stored only; applied to a connection's endpoint when it attaches in mode 2.
        opts.setTcpNoDelay(on);
    }

    public boolean getTcpNoDelay()
    {
        return opts.getTcpNoDelay();
    }

    public void setSoLinger(boolean on, int linger)
    {
        opts.setSoLinger(on, linger);
    }

    public int getSoLinger()
        throws SocketException
    {
        return opts.getSoLinger();
    }

    public void setSoTimeout(int timeout)
        throws SocketException
    {
        // Also updates inBuf so that reads on the mode 1 input stream use the new timeout.
        opts.setSoTimeout(timeout);

        if(inBuf != null)
            inBuf.setReadTimeout(timeout);
    }

    public int getSoTimeout()
        throws SocketException
    {
        return opts.getSoTimeout();
    }

    /**
     * The this monitor is held while connections are detached and closed and buffers are closed;
     * mode -2 then makes isClosed true. sendHangup runs outside the monitor on its own socket, and
     * its IOException reaches the caller.
     */
    public void close()
        throws IOException
    {
        synchronized(this)
        {
            if(cBoth != null)
                cBoth.close();
            if(cRead != null)
            {
                HttpConnection c = cRead;

                // Detaching first wakes a thread waiting in readAttach, so it leaves its wait loop
                // and restores its endpoint's options.
                readDetach(c, "Connection closed");
                c.close();
            }
            if(cWrite != null)
            {
                HttpConnection c = cWrite;

                // Same for a thread waiting in writeAttach.
                writeDetach(c, "Connection closed");
                c.close();
            }
            if(inBuf != null)
                inBuf.close();
            if(outBuf != null)
                outBuf.close();

            cBoth = null;
            cRead = null;
            cWrite = null;
            inBuf = null;
            outBuf = null;

            // After this, the accessors throw and new stream requests fail.
            mode = -2;
        }

        sendHangup();
    }

    public void closeForce()
    {
        try
        {
            // Errors, including a failed hangup, are dropped; the state is already cleared by
            // then.
            close();
        }
        catch(IOException ex)
        {
            //  Do nothing
        }
    }

    public boolean isClosed()
    {
        synchronized(this)
        {
            return (mode == -2);
        }
    }

    public boolean isConnected()
    {
        synchronized(this)
        {
            // True only in modes 1 and 2.
            return ((mode != 0) &&
                    (mode != -1) &&
                    (mode != -2));
        }
    }

    public boolean isFullDuplex()
    {
        synchronized(this)
        {
            return (mode == 2);
        }
    }

    //
    //  Socket is not supported.  Always return a ProxySocket.
    //
    public Socket getSocket()
    {
        // Returns a ProxySocket built over this endpoint.
        return ProxySocket.getInstance(this);
    }

    //
    //  Buffer sizes are not supported; these methods do nothing.
    //
    public void setSendBufferSize(int size)
        throws SocketException
    {
    }

    public int getSendBufferSize()
        throws SocketException
    {
        // -1 stands for an unsupported size.
        return -1;
    }

    public void setRecvBufferSize(int size)
        throws SocketException
    {
    }

    public int getRecvBufferSize()
        throws SocketException
    {
        return -1;
    }

    //
    //  Send connection hangup to release session data on server.
    //
    private void sendHangup()
        throws IOException
    {
        // A new short-lived socket, separate from the tunnel connections, so it works after they
        // have been closed.
        Endpoint ep = EndpointCaller.direct(proxyAddr, proxyPort);
        DataInputStream istr = new DataInputStream(ep.getInputStream());
        DataOutputStream ostr = new DataOutputStream(ep.getOutputStream());
        NetHttpResponse resp = null;
        // The CLOSE request names the session, takes the next sequence number and declares a body
        // of key length.
        NetHttpRequest req
            = new NetHttpRequest(targetHost, targetPort,
                                 0,
                                 NetHttpRequest.REQ_CLOSE,
                                 session,
                                 nextSequenceNo(),
                                 DiffieHellman.getKeyLength(),
                                 true);

        try
        {
            // A 2-second read timeout bounds the wait for the response, and lingering up to 5
            // seconds lets the request drain on close.
            ep.setSoTimeout(2000);
            ep.setSoLinger(true, 5);

            proxy.authenticate(req);
            req.send(ostr);
            // The body is the key derived from this request's path; its size must equal
            // getKeyLength.
            ostr.write(auth.getKey(req.getPath()));

            resp = new NetHttpResponse(istr);
        }
        finally
        {
            // The socket is closed whether or not a response arrives, and exceptions pass on to
            // close.
            ep.closeForce();
        }
    }

    //******************************************************************
    //
    //                        HttpDataHandler
    //
    //******************************************************************


    //
    //  Return the monitor used for serializing method calls in read direction.
    //
    public Object getReadLock()
    {
        return rLock;
    }
    
    
    //
    //  Return the monitor used for serializing method calls in the write direction.
    //
    public Object getWriteLock()
    {
        return wLock;
    }
    
    
    //
    //  Get the currently active read connection.
    //
    public HttpConnection getReadConnection()
    {
        return aRead;
    }


    //
    //  Get the currently active write connection.
    //
    public HttpConnection getWriteConnection()
    {
        return aWrite;
    }
    
    
    //
    //  Attach a working connection up for data transfer.
    //
    public void readAttach(HttpConnection c)
    {
        // Runs on the connection's thread and holds rLock throughout. In mode 1 it moves the bytes
        // the connection reports into inBuf and detaches at once, so each attach is a single
        // drain. In mode 2 it applies the user options and blocks until readDetach clears aRead.
        Endpoint ep = c.getEndpoint();

        synchronized(rLock)
        {
            // A second connection may not attach while one is active.
            if(aRead != null)
                throw new IllegalStateException();

            aRead = c;

            switch(mode)
            {
            case 1:
                int available;

                //
                //  Transfer everything from the connection to the buffer.
                //
                try
                {
                    available = c.available();
                }
                catch(IOException ex)
                {
                    // Errors are posted to inBuf so the user's next read throws them.
                    inBuf.post(ex);
                    readDetach(c, "Exception " + ex + " in call to available.");
                    return;
                }

                while(available > 0)
                {
                    int nBytes = Math.min(available, copyBuf.length), nRead;

                    //
                    //  Don't wait for a read.  Something funky is going on if
                    //  the available() method isn't returning correct data.
                    //
                    try
                    {
                        nRead = c.read(copyBuf, 0, nBytes, 0);
                    }
                    catch(IOException ex)
                    {
                        inBuf.post(ex);
                        readDetach(c, "Exception " + ex + " in call to read.");
                        return;
                    }

                    // End of stream on the connection reaches the user as an EOFException.
                    if(nRead < 0)
                    {
                        if(inBuf != null)
                            inBuf.post(new EOFException());

                        readDetach(c, "EOF returned by call to read.");
                        return;
                    }

                    try
                    {
                        // For example, available 10000 with the 4096-byte copyBuf gives writes of
                        // 4096, 4096 and 1808.
                        inBuf.write(copyBuf, 0, nRead);
                        available -= nRead;
                    }
                    catch(IOException ex)
                    {
                        Debug.exception(this, "readAttach", ex, true);
                        readDetach(c, "Exception " + ex + " in call to write.");
                        return;
                    }
                }

                // aRead may already be null; otherwise this ends the one-drain transfer.
                if(aRead != null)
                    readDetach(c, "read complete");
                break;

            case 2:
                // Saves the connection's own options into rOpts, then applies the user's opts.
                if(!saveOptions(ep, rOpts, opts))
                {
                    readDetach(c, "Unable to set endpoint options.");
                    return;
                }

                // Makes sure the mode 2 input stream exists before waiting threads are woken.
                getInputStream();

                // Wakes any thread waiting on rLock for aRead to be set.
                rLock.notifyAll();

                while(aRead != null)
                    try
                    {
                        // wait releases rLock, so other threads can use aRead and readDetach can
                        // clear it.
                        rLock.wait();
                    }
                    catch(InterruptedException ex)
                    {
                        readDetach(c, "Interrupted while waiting for " + c);
                    }

                // Runs after detach and puts back the options saved in rOpts.
                restoreOptions(ep, rOpts);
                break;

            // Modes 0, -1 and -2 detach at once, for example after close.
            default:
                readDetach(c, "Invalid state for data transfer.");
                break;
            }
        }
    }

    //
    //  Attach a working connection up for data transfer.
    //
    public void writeAttach(HttpConnection c)
    {
        // Mirror of readAttach for the write direction, holding wLock throughout. Mode 1 copies
        // from outBuf to the connection and detaches; mode 2 waits until writeDetach clears
        // aWrite.
        Endpoint ep = c.getEndpoint();
        
        synchronized(wLock)
        {
            if(aWrite != null)
                throw new IllegalStateException();

            aWrite = c;

            switch(mode)
            {
            case 1:
                int available;

                //
                //  Transfer everything from the buffer to the connection.
                //
                try
                {
                    // The count comes from the connection, and the loop moves that many bytes from
                    // outBuf to it.
                    available = c.available();
                }
                catch(IOException ex)
                {
                    // The failure is posted to outBuf so the user's side sees it.
                    outBuf.post(ex);
                    writeDetach(c, "Exception " + ex + " during call to available.");
                    return;
                }

                while(available > 0)
                {
                    int nBytes = Math.min(available, copyBuf.length), nRead;

                    //
                    //  Don't block when reading from the internal buffer.  Something else is wrong if
                    //  available() returns incorrect data.
                    //
                    try
                    {
                        nRead = outBuf.read(copyBuf, 0, nBytes);
                    }
                    catch(IOException ex)
                    {
                        Debug.exception(this, "writeAttach", ex, true);
                        writeDetach(c, "Exception " + ex + " during call to read.");
                        return;
                    }

                    if(nRead < 0)
                    {
                        // outBuf reported end of stream; an EOFException is posted before
                        // detaching.
                        outBuf.post(new EOFException());
                        writeDetach(c, "EOF Returned by read.");
                        return;
                    }

                    try
                    {
                        c.write(copyBuf, 0, nRead);
                        available -= nRead;
                    }
                    catch(IOException ex)
                    {
                        // A failed send is posted to outBuf.
                        outBuf.post(ex);
                        writeDetach(c, "Exception " + ex + " during call to write.");
                        return;
                    }
                }

                // aWrite may already be null; otherwise this ends the transfer.
                if(aWrite != null)
                    writeDetach(c, "write complete");
                break;

            case 2:
                // Saves the connection's own options into wOpts, then applies the user's opts.
                if(!saveOptions(ep, wOpts, opts))
                {
                    writeDetach(c, "Unable to set endpoint options.");
                    return;
                }

                // Makes sure the mode 2 output stream exists before waiting threads are woken.
                getOutputStream();

                wLock.notifyAll();

                while(aWrite != null)
                    try
                    {
                        // wait releases wLock, so writeDetach can clear aWrite.
                        wLock.wait();
                    }
                    catch(InterruptedException ex)
                    {
                        writeDetach(c, "Interrupted while waiting for " + c);
                    }

                // Puts back the options saved in wOpts after detach.
                restoreOptions(ep, wOpts);
                break;

            default:
                writeDetach(c, "Invalid state for data transfer.");
                break;
            }
        }
    }

    //
    //  Terminate data transfer on a connection.
    //
    public void readDetach(HttpConnection c, String why)
    {
        // Only the currently attached connection is detached; a call for any other connection does
        // nothing. notifyAll wakes the waiting loop in readAttach.
        synchronized(rLock)
        {
            if(c == aRead)
            {
                if(NetDebug.HTTP.show())
                    Debug.message(this, "detach",
                                  "Detached read connection " + c + ": " + why);

                aRead = null;
                rLock.notifyAll();
            }
        }
    }


    //
    //  Terminate data transfer on a connection.
    //
    public void writeDetach(HttpConnection c, String why)
    {
        // Only the currently attached write connection is detached; notifyAll wakes the waiting
        // loop in writeAttach.
        synchronized(wLock)
        {
            if(c == aWrite)
            {
                if(NetDebug.HTTP.show())
                    Debug.message(this, "detach",
                                  "Detached write connection " + c + ": " + why);

                aWrite = null;
                wLock.notifyAll();
            }
        }
    }


    //
    //  Return the number of readable bytes in the write buffer.
    //
    public int writeAvailable()
    {
        // 0 in mode 2 and after close, because outBuf is null then.
        if(outBuf == null)
            return 0;

        return outBuf.nBytesReadable();
    }


    //
    //  Post an exception in response to a data transfer error.
    //
    public void postException(HttpConnection c, IOException ex)
    {
        // The exception goes to outBuf when c is the attached write connection and to inBuf
        // otherwise. The whole endpoint is then closed, hangup included.
        if(c == aWrite)
        {
            if(outBuf != null)
                outBuf.post(ex);
        }
        else
        {
            if(inBuf != null)
                inBuf.post(ex);
        }

        closeForce();
    }


    //
    //  Copy endpoint options and set them for data transfer.  Returns true
    //  if the operation is successful.
    //
    public boolean saveOptions(Endpoint ep, EndpointOptions from, EndpointOptions to)
    {
        // from.get runs before to.set, so the saved values are the endpoint's originals. Any
        // IOException yields false.
        try
        {
            from.get(ep);
            to.set(ep);

            return true;
        }
        catch(IOException ex)
        {
            return false;
        }
    }


    //
    //  Restore endpoint options after successful data transfer.  Returns true
    //  if the operation is successful.
    //
    public boolean restoreOptions(Endpoint ep, EndpointOptions opt)
    {
        try
        {
            // Returns false if applying the saved options fails.
            opt.set(ep);
            return true;
        }
        catch(IOException ex)
        {
            return false;
        }
    }


    /**
     * The session ID read from the INIT response, or -1 before it.
     */
    int getSessionID()
    {
        return session;
    }


    //******************************************************************
    //
    //                    Alternate port handlers
    //
    //******************************************************************


    void altFailed(HttpAltCaller alt)
    {
        synchronized(this)
        {
            // Removing an absent caller returns false, and nothing is logged.
            if(callers.remove(alt))
                if(NetDebug.HTTP.show())
                    Debug.message(this, "altFailed",
                                  "AltCaller " + alt.getPort() + " failed");
        }
    }

    /**
     * Called from a caller's thread; the this monitor serializes it with init and with other
     * callers. A later success after cRead is set is simply aborted.
     */
    void altConnected(HttpAltCaller alt, Endpoint ep, DataInputStream istr,
	DataOutputStream ostr, ProxyAuthenticator proxy)
    {
        synchronized(this)
        {
	    //
	    //  Only the first successful alternate connection is accepted.
	    //
		if(cRead == null)
		{
		    // The winner is removed before the abort loop below and before init's finally loop, so
		    // it is the one caller left running.
		    callers.remove(alt);

		    // The read connection uses the port the winning caller reached, not necessarily
		    // targetPort.
		    cRead = new HttpClientConnection(ep, istr, ostr, proxy, targetHost, alt.getPort(), session,
			auth, this, this, HttpConnection.FULL_DUPLEX_READ);

        	    Iterator i = callers.iterator();

        	    while(i.hasNext())
        	    {
            		HttpAltCaller caller = (HttpAltCaller)i.next();

            		caller.abort();
        	    }

	    	    // Wakes init, which is waiting on this monitor for cRead.
	    	    notifyAll();
		}
	    	else
	    	{
		    alt.abort();
    	    	}
	}
    }
    
    /**
     * Synchronized on this; numbers start at 1 and rise by one per call. It serves the hangup
     * request and any connection given this object as its sequence provider.
     */
    public synchronized int nextSequenceNo()
    {
        return sequence++;
    }
}
