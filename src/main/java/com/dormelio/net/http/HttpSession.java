package com.dormelio.net.http;

import com.dormelio.net.AbstractEndpoint;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointOptions;
import com.dormelio.net.NetDebug;
import com.dormelio.net.ProxySocket;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Random;

/**
 * Class HttpSession represents the server side of an HTTP tunnelled
 * endpoint.
 * <P>
 * Sessions represent a two-way line of communication between client and
 * server.  They are created by the server connection in response to a
 * setup request, whose response carries the session identifier and a
 * challenge string.  A client may then JOIN the session from another
 * connection with a token that authenticates it; a joined session uses
 * its connections directly, otherwise data is buffered.
 * <P>
 * Data requests sent over the session are authenticated with a key
 * checked by the session's DiffieHellman object.
 */
public class HttpSession
    extends AbstractEndpoint
    implements Endpoint,HttpDataHandler
{
    /**
     * Milliseconds. The watchdog closes a session not set up within 15 s, and waitMode() is called
     * with this as its per-wait limit.
     */
    public static final int  START_TIMEOUT = 15000;
    /**
     * Milliseconds that getChallenge() waits for a JOIN. It is shorter than START_TIMEOUT (10 s
     * against 15 s), so the single connection fallback happens before the watchdog fires.
     */
    public static final int  PING_TIMEOUT = 10000;
    /**
     * Size of each single mode buffer. hdBuf, the copy chunk, is 65536/16 = 4096 bytes.
     */
    public static final int  BUFFER_SIZE = 65536;
    private static Object    idLock = new Object();
    /**
     * -1 means the counter has not been seeded yet.
     */
    private static int       nextID = -1;
    /**
     * Maps Integer ID to session; every access holds this map's monitor.
     */
    private static HashMap   sessions = new HashMap();
    private byte[]           hdBuf = null;
    // An instance of session can only have a single connection for each of
    // writing or reading data associated with it.
    private HttpConnection   cRead = null;
    private HttpConnection   cWrite = null;
    private Object           rLock = new Object();
    private Object           wLock = new Object();
    // options
    private EndpointOptions  rOpts = new EndpointOptions();
    private EndpointOptions  wOpts = new EndpointOptions();
    private OutputStream     ostr = null;
    private InputStream      istr = null;
    private PushbackInputStream userIstr = null;
    private Object           modeLock = new Object();
    private int              mode = 0;   // 0=connecting, 1=single connect, 2=joined, -2=closed
    private int              id = -1;
    /**
     * Created only when the session falls back to single connection mode; null before that and in
     * joined mode.
     */
    private CircularBuffer   inBuf = null;
    private CircularBuffer   outBuf = null;
    // the pending connection list is the set of connections that have
    // requested to join this session.
    private HashSet          pending = new HashSet();
    private DiffieHellman    auth = new DiffieHellman();
    private LightweightTimer setupWatchdog = null;
    // options
    private EndpointOptions  opts = new EndpointOptions();
    private InetAddress      remoteAddr = null;
    private int              remotePort = -1;
    private InetAddress      localAddr = null;
    private int              localPort = -1;

    HttpSession(int id, Endpoint ep, LinkedList q)

    {
        this.id = id;
        remoteAddr = ep.getInetAddress();
        remotePort = ep.getPort();
        localAddr = ep.getLocalAddress();
        localPort = ep.getLocalPort();

        // Close the session if it is not set up in time.
        setupWatchdog = new LightweightTimer((byte) 1,
            new Runnable() { public void run() { close(); } });
        setupWatchdog.scheduleIn(START_TIMEOUT);
    }

    /**
     * Returns the unique ID assigned to this session.  Requests from the
     * client must pass this ID in order to have the request routed to this
     * session.
     *
     * @return session ID.
     */
    public int getID()
        { return id; }

    /**
     * Returns the challenge for this session.  The method waits up to
     * PING_TIMEOUT for a JOIN to become pending.  If none arrives, the
     * session switches to single connection mode and sets up its data
     * buffers.
     *
     * @return challenge string.
     */
    public String getChallenge()

    {
        // wait() releases this monitor, so join(), which takes the same monitor, can add to
        // pending meanwhile.
        synchronized (this) {
            // The deadline is fixed at entry. Wakeups and interrupts only recompute what is left
            // of it.
            long expire = System.currentTimeMillis() + PING_TIMEOUT;
            long timeout;

            while (pending.isEmpty()) {
                timeout = expire - System.currentTimeMillis();
                if (timeout <= 0) {
                    // No join; use a single connection.
                    setMode(1);
                    setupWatchdog.cancel();

                    // Now set up all of the data reception objects.
                    hdBuf = new byte[BUFFER_SIZE/16];
                    inBuf = new CircularBuffer(BUFFER_SIZE);
                    inBuf.setExceptionMode(1);
                    // Picks up any timeout set before the buffer existed.
                    inBuf.setReadTimeout(opts.getSoTimeout());
                    outBuf = new CircularBuffer(BUFFER_SIZE);
                    outBuf.setExceptionMode(2);
                    pending.clear();
                    return auth.getChallenge();
                } else {
                    try {
                        wait(timeout);
                    } catch (InterruptedException ie) {
                        // Let the main loop decide.
                    }
                }
            }
            // A JOIN is pending, so the mode stays 0 until authenticateJoin() or close() changes
            // it.
            return auth.getChallenge();
        }
    }

    /**
     * Return the session mode: 0 while the session is being set up, 1 for
     * a single connection, 2 once a join has been authenticated and -2
     * once the session is closed.
     *
     * @return session mode.
     */
    public int getMode()
        { return mode; }

    // Parent needs to set the mode, but this is not part of the
    // endpoint interface.
    private void setMode(int newMode)

    {
        synchronized (modeLock) {
            mode = newMode;
            // Wakes waitMode() callers.
            modeLock.notifyAll();
        }
    }

    /**
     * Returns when the mode is set.  This allows us to hold the setup
     * connection for the caller until the session is set up.  Each wait
     * is limited by the timeout value.
     *
     * @param timeout maximum amount of time for each wait.
     * @return mode, or -1 if interrupted.
     */
    public int waitMode(long timeout)

    {
        synchronized (modeLock) {
            // A timed-out wait does not return; it waits again while the mode is 0. The timeout
            // limits each wait, not the total.
            while (mode == 0) {
                try {
                    modeLock.wait(timeout);
                } catch (InterruptedException ex) {
                    return -1;
                }
            }
        }
        // Read after the lock is released, so a change just after the loop can be returned.
        return mode;
    }

    /**
     * Called to set the response string from the client.  This is done to
     * prepare the DiffieHellman object for join or data requests.
     *
     * @param response key authentication from client.
     * @see DiffieHellman
     */
    public void setResponse(String response)

    {
        // auth is guarded by its own monitor, shared with authenticateData(), and not by the
        // session.
        synchronized (auth)
            { auth.setResponse(response); }
    }

    /**
     * Key length used for authentication.
     *
     * @return length.
     */
    public int getKeyLength()
        { return DiffieHellman.getKeyLength(); }

    // Registers a join from an unknown endpoint so we can later accept the
    // endpoint connection if the JOIN is authenticated.
    boolean join(Endpoint ep)

    {
        synchronized (this) {
            // Joins are accepted only during setup.
            if (mode != 0)
                // Join failed.
                return false;
            
            pending.add(ep);
            notifyAll(); // let a waiting challenge know there's a join.
        }
        return true;
    }

    // authenticate requests.  We return true if the key matches the path,
    // otherwise false.
    boolean authenticateData(String path,byte[] key)

    {
        boolean authenticated = false;
        
        synchronized (auth) {
            authenticated = auth.checkKey(key,path);
        }
        return authenticated;
    }
    
    // Authenticate an attempt to join.  The object is locked so that the
    // check of the mode and pending joins is done atomically.
    boolean authenticateJoin(Endpoint ep,String path,byte[] key)
        throws IOException
    {
        // The key is checked before the session monitor is taken, so the check does not hold the
        // session lock.
        if (!authenticateData(path,key)) {
            Debug.error(this,"authenticateJoin",
                "Authentication failed - key mismatch.");
            return false;
        }

        synchronized (this) {
            // The first authenticated join sets mode 2, so every later attempt fails here.
            if (mode != 0) {
                if (NetDebug.HTTP.show())
                    Debug.message(this,"authenticateJoin",
                        "Authenticate JOIN failed on port "+
                        ep.getLocalPort()+" - mode="+mode);
                return false;
            }
            // Only an endpoint that asked to join may be accepted.
            if (!pending.contains(ep))
                return false;
            
            // We will make this connection our accepted connection.
            setMode(2);
            setupWatchdog.cancel();
            // Wakes any getChallenge() still waiting on this monitor.
            notifyAll();
            if (NetDebug.HTTP.show())
                Debug.message(this,"authenticateJoin","Authenticated JOIN on port "+
                    ep.getLocalPort());
            return true;
        }
    }

    /**
     * Returns the IP address of the peer for this endpoint.
     *
     * @return IP address.
     */
    public InetAddress getInetAddress()
        { return remoteAddr; }
    
    /**
     * Returns the port of the peer for this endpoint.
     *
     * @return port.
     */
    public int getPort()
        { return remotePort; }

    /**
     * Returns the IP address of the proxy.
     *
     * @return always null.
     */
    public InetAddress getProxyAddress()
        { return null; }

    /**
     * Returns the port of the proxy.
     *
     * @return always 0.
     */
    public int getProxyPort()
        { return 0; }

    /**
     * Returns the local address to which the socket is bound.
     *
     * @return local IP address.
     */
    public InetAddress getLocalAddress()
        { return localAddr; }

    /**
     * Returns the local port to which the socket is bound.
     *
     * @return local port or -1.
     */
    public int getLocalPort()
        { return localPort; }

    /**
     * Returns the setting for linger.  See
     * {@link java.net.Socket#getSoLinger()} for explanation.
     *
     * @return linger time in seconds or -1 for off.
     * @exception SocketException if socket is not open.
     */
    public int getSoLinger()
        throws SocketException
    {
        return opts.getSoLinger();
    }
    
    /**
     * Sets the linger.  See {@link java.net.Socket#setSoLinger(boolean,int)}
     * for an explanation.
     *
     * @param on true to enable linger.
     * @param time seconds of linger time or zero for no linger.
     * @exception SocketException if socket is not open.
     */
    public void setSoLinger(boolean on,int time)
        throws SocketException
    {
        opts.setSoLinger(on,time);
    }
    
    /**
     * Gets the current TCP nodelay setting.  See 
     * {@link java.net.Socket#getTcpNoDelay()} for an explanation.
     *
     * @return true if nodelay is on.
     */
    public boolean getTcpNoDelay()
    {
        return opts.getTcpNoDelay();
    }
    
    /**
     * Enables or disables TCP nodelay.  See 
     * {@link java.net.Socket#setTcpNoDelay(boolean)} for an explanation.
     *
     * @param on true to enable nodelay.
     */
    public void setTcpNoDelay(boolean on)
    {
        opts.setTcpNoDelay(on);
    }

    /**
     * Gets the current read timeout on the socket.  See 
     * {@link java.net.Socket#getSoTimeout()} for an explanation.
     *
     * @return timeout value in milliseconds.
     */
    public int getSoTimeout()
    {
        return opts.getSoTimeout();
    }

    /**
     * Sets the read timeout.  See 
     * {@link java.net.Socket#setSoTimeout(int)} for an explanation.
     *
     * @param timeout timeout value in milliseconds.
     * @exception SocketException if socket is not open.
     */
    public void setSoTimeout(int timeout)
        throws SocketException
    {
        opts.setSoTimeout(timeout);
        // inBuf exists only in single connection mode. Otherwise the value is kept in opts and
        // applied when the buffer is created.
        if (inBuf != null)
            inBuf.setReadTimeout(timeout);
    }

    /**
     * Returns an input stream that can be used to read data from this
     * session.  The stream is created once and wrapped in a pushback
     * stream.
     *
     * @return input stream.
     */
    public InputStream getInputStream()
    {
        // The kind of stream is fixed by the mode at the first call. Later calls return the same
        // pushback stream, and any mode other than 1 or 2 throws.
        synchronized (this) {
            if (istr == null) {
                switch (mode) {
                    case 1:
                        istr = new QueuedInputStream(inBuf);
                        break;
                    case 2:
                        istr = new ConnectionInputStream(this,this);
                        break;
                    default:
                        throw new IllegalStateException();
                }
                userIstr = new PushbackInputStream(istr,64);
            }
        }
        
        return userIstr;
    }

    /**
     * Returns an output stream that can be used to write data from this
     * session.
     *
     * @return output stream.
     */
    public OutputStream getOutputStream()
    {
        // The kind of stream is fixed by the mode at the first call; any mode other than 1 or 2
        // throws.
        synchronized (this) {
            if (ostr == null) {
                switch (mode) {
                    case 1:
                        ostr = new QueuedOutputStream(outBuf);
                        break;
                    case 2:
                        ostr = new ConnectionOutputStream(this);
                        break;
                    default:
                        throw new IllegalStateException();
                }
            }
        }
        
        return ostr;
    }

    /**
     * Closes the session.  Attached connections are detached and closed,
     * the buffers are closed and the session is removed from the lookup
     * list so that there are no further issues with routing.
     * <P>
     * <CODE>Endpoint</CODE> objects may be attempted to be closed multiple
     * times.
     */
    public synchronized void close()

    {
        // Runs under this monitor, and the detach calls then take rLock and wLock. A connection is
        // detached before it is closed.
        if (cRead != null) {
            HttpConnection c = cRead;
            readDetach(c,"Connection closed");
            c.close();
        }
        if (cWrite != null) {
            HttpConnection c = cWrite;
            writeDetach(c,"Connection closed");
            c.close();
        }
        
        if (inBuf != null)
            inBuf.close();
        if (outBuf != null)
            outBuf.close();
        // After removal, findSession() returns null for this ID. Setting -2 last wakes waitMode()
        // callers only once cleanup is done.
        removeSession(id);
        setMode(-2);
    }

    /**
     * Forcibly closes the session.
     * <P>
     * <CODE>Endpoint</CODE> objects may be attempted to be closed multiple
     * times.
     */
    public void closeForce()
    {
        close();
    }
    
    /**
     * Returns true if the session has been closed, either by a call
     * to {@link #close} or {@link #closeForce}.
     *
     * @return true if the session has been closed.
     */
    public synchronized boolean isClosed()
        { return mode == -2; }

    /**
     * Returns true if the endpoint is connected, that is, if the mode is
     * neither 0 (set up in progress), -1 nor -2 (closed).
     *
     * @return true if the socket is connected.
     */
    public synchronized boolean isConnected()
        { return (mode != 0 &&
                  mode != -1 &&
                  mode != -2); }

    /**
     * Returns true if the endpoint is full duplex (bidirectional) between
     * the two connecting parties, which is the case once a join has been
     * authenticated.
     *
     * @return true if endpoint is full duplex.
     */
    public boolean isFullDuplex()
        { return this.mode == 2; }

    /**
     * Set the underlying socket send buffer size.
     */
    public void setSendBufferSize(int size)
        throws SocketException
    {
            // no-op.
    }

    /**
     * Returns the underlying socket send buffer size.
     *
     * @return underlying socket send buffer size, or -1 if unknown
     */
    public int getSendBufferSize()
        throws SocketException
    {
        return -1;
    }

    /**
     * Set the underlying socket receive buffer size.
     */
    public void setRecvBufferSize(int size)
        throws SocketException
    {
        // no-op.
    }

    /**
     * Returns the underlying socket receive buffer size.
     *
     * @return underlying socket receive buffer size, or -1 if unknown
     */
    public int getRecvBufferSize()
        throws SocketException
    {
        return -1;
    }

    public Socket getSocket()
        { return ProxySocket.getInstance(this); }

    public Object getReadLock()
        { return rLock; }
    
    public Object getWriteLock()
        { return wLock; }
    
    public HttpConnection getReadConnection()
        { return cRead; }

    public HttpConnection getWriteConnection()
        { return cWrite; }

    //
    // Attaches a connection that delivers data to the session.  With a
    // single connection its data is copied into the input buffer; with a
    // joined session the connection stays attached until it is detached.
    //
    public void readAttach(HttpConnection c)

    {
        Endpoint ep = c.getEndpoint();
        boolean failed = false;
        // rLock is held for the whole attach. In joined mode it is released only while waiting
        // below.
        synchronized (rLock) {
            if (cRead != null)
                throw new IllegalStateException("readAttach when already attached.");
            cRead = c;
            if (NetDebug.HTTP.show())
                Debug.message(this,"readAttach","attaching "+c);
            // With a single connection:
            //  1) get available bytes on the read connection
            //  2) write them through to the circular buffer.
            switch (mode) {
                case 1:
                    int available;
                    int nRead;
                    int nBytes;
                    try {
                        // Only the bytes available at attach time are copied. 10000 bytes go
                        // through hdBuf as 4096, 4096 and 1808, or in smaller pieces on short
                        // reads.
                        available = c.available();
                    } catch (IOException ex) {
                        inBuf.post(ex);
                        readDetach(c,"Exception "+ex+" in call to available.");
                        return;
                    }
                    while (available > 0) {
                        nBytes = Math.min(available,hdBuf.length);
                        try {
                            nRead = c.read(hdBuf,0,nBytes,0);
                        } catch (IOException ex) {
                            inBuf.post(ex);
                            readDetach(c,"Exception "+ex+" in call to read.");
                            failed = true;
                            break;
                        }
                        if (nRead < 0) {
                            inBuf.post(new EOFException());
                            readDetach(c,"EOF return from read call.");
                            failed = true;
                            break;
                        }
                        try {
                            inBuf.write(hdBuf,0,nRead);
                            available -= nRead;
                        } catch (IOException ex) {
                            Debug.exception(this,"readAttach",ex,true);
                            readDetach(c,"Exception "+ex+" in call to write.");
                            return;
                        }
                    }
                    // In single connection mode the connection is detached as soon as its bytes
                    // are buffered.
                    readDetach(c,"read complete.");
                    break;
                case 2:
                    // Saves the endpoint's own options in rOpts and applies the session options;
                    // they are put back after detach.
                    if (!saveOptions(ep,rOpts,opts)) {
                        readDetach(c,"Unable to save endpoint options.");
                        return;
                    }
                    // create the input stream if necessary.
                    getInputStream();
                    // Let the session know that the read is available.
                    rLock.notifyAll();
                    // Then wait for the read to be removed.
                    while (cRead != null) {
                        try {
                            rLock.wait();
                        } catch (InterruptedException ex) {
                            // swallowed
                        }
                    }
                    restoreOptions(ep,rOpts);
                    break;
                default:
                    // error condition
                    readDetach(c,"Invalid state for data transfer.");
                    break;
            }
        }
        // A failed read closes the session out of rLock, since close()
        // takes the session before rLock.
        if (failed)
            closeForce();
    }

    /**
     * Attaches a connection that carries data to the client. In single connection mode buffered
     * output is copied to it, up to c.available() bytes, and it is detached at once. In joined
     * mode it stays attached until writeDetach().
     */
    public void writeAttach(HttpConnection c)

    {
        Endpoint ep = c.getEndpoint();
        synchronized (wLock) {
            if (cWrite != null)
                // We should not do this or we have inconsistent attachment.
                throw new IllegalStateException();
            cWrite = c;
            if (NetDebug.HTTP.show())
                Debug.message(this,"writeAttach","attaching "+c);
            switch (mode) {
                case 1:
                    int available;
                    int nRead;
                    int nBytes;
                    try {
                        available = c.available();
                    } catch (IOException ex) {
                        postException(c,ex);
                        writeDetach(c,"Exception "+ex+" in call to available.");
                        return;
                    }
                    while (available > 0) {
                        nBytes = Math.min(available,hdBuf.length);
                        try {
                            nRead = outBuf.read(hdBuf,0,nBytes);
                        } catch (IOException ex) {
                            postException(c,ex);
                            writeDetach(c,"Exception "+ex+" in call to read.");
                            return;
                        }
                        if (nRead < 0) {
                            postException(c,new EOFException());
                            writeDetach(c,"EOF during read.");
                            return;
                        }
                        try {
                            c.write(hdBuf,0,nRead);
                            available -= nRead;
                        } catch (IOException ex) {
                            // The failure is posted to the output buffer so that writers to the
                            // session see it.
                            outBuf.post(ex);
                            writeDetach(c,"Exception "+ex+" in call to write.");
                            return;
                        }
                    }
                    writeDetach(c,"write complete");
                    break;
                case 2:
                    if (!saveOptions(ep,wOpts,opts)) {
                        writeDetach(c,"Unable to save endpoint options.");
                        return;
                    }
                    // create the output stream if necessary.
                    getOutputStream();
                    // Let the session know that the write is available.
                    wLock.notifyAll();
                    // Wait for the write attachment to go away by another
                    // thread.
                    while (cWrite != null) {
                        try {
                            wLock.wait();
                        } catch (InterruptedException ex) {
                            // swallowed
                        }
                    }
                    restoreOptions(ep,wOpts);
                    break;
                default:
                    // error condition
                    writeDetach(c,"Invalid state for data transfer.");
                    break;
            }
        }
    }

    //
    // The read/write detach only takes place if the supplied connection is
    // the one currently attached.
    //
    public void readDetach(HttpConnection c,String why)

    {
        synchronized (rLock) {
            // Identity check: a detach from a connection that is no longer attached leaves the
            // current one in place.
            if (c == cRead) {
                if (NetDebug.HTTP.show())
                    Debug.message(this,"detach","Detaching read connection "+
                        c+": "+why);
                cRead = null;
                rLock.notifyAll();
            }
        }
    }

    public void writeDetach(HttpConnection c,String why)

    {
        synchronized (wLock) {
            if (c == cWrite) {
                if (NetDebug.HTTP.show())
                    Debug.message(this,"detach","Detaching write connection "+
                        c+": "+why);
                cWrite = null;
                wLock.notifyAll();
            }
        }
    }

    public synchronized int writeAvailable()

    {
        // Always 0 without a buffer, that is, outside single connection mode.
        if (outBuf == null)
            return 0;
        else
            return outBuf.nBytesReadable();
    }
    
    /**
     * Posts the error to the buffer for the direction c is attached to, if any. The session is
     * closed either way.
     */
    public void postException(HttpConnection c,IOException ex)

    {
        if (c == cWrite) {
            if (outBuf != null)
                outBuf.post(ex);
        } else {
            if (c == cRead) {
                if (inBuf != null)
                    inBuf.post(ex);
            }
        }
        closeForce();
    }

    private boolean saveOptions(Endpoint ep,EndpointOptions from,
        EndpointOptions to)

    {
        try {
            // from receives the endpoint's current options and then the session options in to are
            // applied. Returns false if either step throws.
            from.get(ep);
            to.set(ep);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }
    
    private boolean restoreOptions(Endpoint ep,EndpointOptions saved)

    {
        try {
            saved.set(ep);
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    static HttpSession newSession(Endpoint ep,LinkedList q)

    {
        HttpSession session = null;

        // getNextID() has no lock of its own; it relies on this map lock. Creation and
        // registration happen under the same lock, so an ID is visible only once its session
        // exists.
        synchronized (sessions) {
            int id = getNextID();
            session = new HttpSession(id,ep,q);
            sessions.put(new Integer(id),session);
        }
        return session;
    }

    static HttpSession findSession(int id)

    {
        HttpSession session = null;
        
        synchronized (sessions) {
            session = (HttpSession) sessions.get(new Integer(id));
        }
        return session;
    }

    static void removeSession(int id)

    {
        synchronized (sessions) {
            sessions.remove(new Integer(id));
        }
    }
    
    private static int getNextID()

    {
        if (nextID < 0) {
            Random rnd = new Random();
            // Seeded once to a random start from 0 to 0x1fffffff (536870911), so the first ID may
            // be 0.
            nextID = rnd.nextInt()&0x1fffffff;
        }

        int id = nextID++;
        // Only reached on overflow: Integer.MAX_VALUE + 1 wraps negative and numbering restarts at
        // 1.
        if (nextID <= 0)
            nextID = 1;
        return id;
    }
}
