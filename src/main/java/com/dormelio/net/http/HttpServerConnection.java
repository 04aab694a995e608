package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.NetDebug;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.util.Debug;
import com.dormelio.util.HttpResponse;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.util.LinkedList;

/**
 * Class HttpServerConnection represents the server side of a connection
 * received from a client.
 */
public class HttpServerConnection
    extends HttpConnection
{
    /**
     * Guards seqLast so concurrent constructors never get the same sequence number.
     */
    private static Object        seqLock = new Object();
    /**
     * Last number handed out; the first connection is numbered 1.
     */
    private static int           seqLast = 0;
    private int                  id = System.identityHashCode(this);
    private LinkedList           queue = null;
    /**
     * Reused by every authenticate() call on this connection; each call overwrites it with exactly
     * getKeyLength() bytes from the request body.
     */
    private byte[]               key = new byte[DiffieHellman.getKeyLength()];
    /**
     * Set by each data request: true when its body held nothing after the key. intermission() uses
     * it to pick the longer idle sleep, so it starts true.
     */
    private boolean              readEmpty = true;

    /**
     * Initialize the server side of the connection.  The <code>q</code>
     * argument is the queue of new sessions.  When a new session has been
     * set up, it is added to this queue and waiting threads are notified.
     *
     * @param q  linked list of new sessions.
     * @param ep endpoint for this server side of the connection.
     * @param in stream for incoming requests from the client.
     * @param out stream for outgoing responses to the client.
     */
    public HttpServerConnection(LinkedList q,Endpoint ep,DataInputStream in,
        DataOutputStream out)
    {
        // The name is built in the super() argument, before any instance field exists, which is
        // why nextSequence() is static.
        super("HttpServerConnection-"+nextSequence(),ep,in,out);
        if (NetDebug.CONNECTIONS.show())
            Debug.message(this,"<init>","Create HTTP connection "+
                getName()+" from "+ep.getInetAddress()+":"+ep.getPort()+
                " to port "+ep.getLocalPort());
        queue = q;
    }

    /**
     * Returns 1, 2, 3 and so on across all connections. After Integer.MAX_VALUE the increment
     * wraps to a negative number.
     */
    private static int nextSequence()

    {
        synchronized (seqLock)
            { return ++seqLast; }
    }

    /**
     * Set some connection parameters on the TCP socket.  This allows the
     * parent class to configure the socket connection it needs to use to
     * talk to a newly connected client.
     *
     * @param ep socket-like provider for the connection to the client.
     * @param in stream for reading data from the client.
     * @param out stream for writing data to the client.
     */
    protected void init(Endpoint ep,DataInputStream in,DataOutputStream out)

    {
        try {
            // Linger is in seconds and the timeout in milliseconds, as for java.net.Socket. A 5
            // second read timeout means a stalled client makes the request read in idle() throw,
            // which closes the connection.
            ep.setSoLinger(true,5);
            ep.setSoTimeout(5000);
        } catch (IOException ex) {
            // we should probably complain.
        }
    }

    /**
     * Called from the parent to perform the startup protocol.  Requests
     * that are answered directly (discard, session setup and join) are
     * handled here and the next request is read.  Data requests are
     * authenticated against their session and then handed back to the
     * parent: a send request returns 3, a receive request returns 2 and a
     * keep-alive request returns 1.  A failed request, a closed session or
     * a finished keep-alive returns -1; a request that is not a POST or a
     * setup request with a bad token length returns 0.
     *
     * @param  ep network socket.
     * @param  in read stream.
     * @param  out write stream.
     * @return phase mode.
     */
    protected int idle(Endpoint ep,DataInputStream in,DataOutputStream out)

    {
        // Holds the client's challenge bytes first. It is then reused for the server challenge
        // that is written back.
        byte[] dhRaw = null;

        // Only discard and setup requests break out to read another request; every other branch
        // returns.
        while (true) {
            NetHttpRequest request;

            try {
                // Any read failure here, a timeout included, closes the connection.
                request = new NetHttpRequest(in);
            } catch (IOException ex) {
                close();
                return FAILED;
            }

            // All messages must be POST.
            if (request.getMethod() != 0) {
                if (NetDebug.HTTP.show())
                    Debug.error(this,"idle","Protocol error - "+request);
                errorResponse(out,400,
                    "Invalid method - expected POST",
                    request.getSession());
                // DETACHED is returned without closing, unlike the FAILED paths.
                return DETACHED;
            }
            switch (request.getRequest()) {
                case NetHttpRequest.REQ_PING:
                    {
                        // Discard any request body and acknowledge it.
                        if (request.getLength() > 0) {
                            // At most 256 bytes are buffered. A 1000-byte body is drained as 256,
                            // 256, 256 and 232 bytes, fewer per pass if read() returns less.
                            byte[] buffer = new byte[Math.min(request.getLength(),256)];
                            int nRead;

                            // len drops by the count actually read, so short reads only add
                            // passes.
                            for (int len = request.getLength(); len > 0; len -= nRead) {
                                int nToRead = Math.min(len,buffer.length);
                                nRead = 0;
                                try {
                                    nRead = in.read(buffer,0,nToRead);
                                    if (nRead < 0)
                                        throw new EOFException();
                                } catch (IOException ex) {
                                    close();
                                    return FAILED;
                                }
                            }
                        }
                        try {
                            // Content length 4 is the length of "OK\r\n".
                            NetHttpResponse response =
                                new NetHttpResponse(200,"OK",4,false);
                            response.send(out);
                            out.write("OK\r\n".getBytes());
                        } catch (IOException ex) {
                            close();
                            return FAILED;
                        }
                    }
                    break;
                case NetHttpRequest.REQ_INIT:
                    {
                        // The whole body must be the client challenge. On a mismatch nothing is
                        // read and the body stays unread on the stream.
                        if (request.getLength() != DiffieHellman.getChallengeLength()) {
                            if (NetDebug.HTTP.show())
                                Debug.error(this,"run","Invalid request lengtb "+
                                    request.getLength()+", expected "+
                                    DiffieHellman.getChallengeLength());
                            errorResponse(out,400,
                                "Invalid validation token.",
                                request.getSession());
                            return DETACHED;
                        }
                        try {
                            dhRaw = new byte[DiffieHellman.getChallengeLength()];
                            in.readFully(dhRaw);
                            // Decoded with the platform default charset.
                            String dhStr = new String(dhRaw);
                            HttpSession h = HttpSession.newSession(ep,queue);
                            // 8 + challenge length: 4 bytes of session ID, the challenge, then 4
                            // bytes of mode. This holds only if the server challenge encodes to
                            // exactly getChallengeLength() bytes.
                            NetHttpResponse response = new NetHttpResponse(
                                200,"OK",
                                8+DiffieHellman.getChallengeLength(),
                                false);
                            // Headers and the ID go out before getChallenge() blocks, so a client
                            // can read the ID and send a JOIN on another connection during the
                            // wait.
                            response.send(out);
                            out.writeInt(h.getID());
                            // get challenge, then hand the client's value
                            // to the session.
                            dhRaw = h.getChallenge().getBytes();
                            // Gives the client's value to the session's DiffieHellman object,
                            // which checks the keys of later join and data requests.
                            h.setResponse(dhStr);
                            out.write(dhRaw);
                            // Returns 1 or 2 once set up, -2 if the watchdog closed the session,
                            // or -1 if interrupted; all of these are sent to the client.
                            int sessionMode = h.waitMode(HttpSession.START_TIMEOUT);
                            out.writeInt(sessionMode);
                            // Only a working session is announced. A closed or interrupted setup
                            // is reported to the client but never queued.
                            if (sessionMode > 0) {
                                // Announce the new session.
                                synchronized (queue) {
                                    queue.addLast(h);
                                    queue.notifyAll();
                                }
                            }
                        } catch (IOException ex) {
                            close();
                            return FAILED;
                        }
                    }
                    break;
                case NetHttpRequest.REQ_JOIN:
                    {
                        // Get session to join and add as potential response.
                        HttpSession h = HttpSession.findSession(request.getSession());
                        if (h == null) {
                            if (NetDebug.HTTP.show())
                                Debug.error(this,"run","Session "+
                                    request.getSession()+" not found.");
                            errorResponse(out,404,
                                "No such session",
                                request.getSession());
                            return FAILED;
                        }
                        // handler is set before validation and cleared on each rejection below.
                        handler = h;
                        if (request.getLength() != h.getKeyLength()) {
                            if (NetDebug.HTTP.show())
                                Debug.error(this,"run","Join content length "+
                                    request.getLength()+" invalid.");
                            errorResponse(out,400,
                                "Invalid validation token length.",
                                request.getSession());
                            handler = null;
                            return FAILED;
                        }
                        // Read the key we were passed and check it.
                        h.join(getEndpoint());
                        byte[] buf = new byte[request.getLength()];
                        try {
                            in.readFully(buf);
                            if (h.authenticateJoin(getEndpoint(),
                                request.getPath(),buf)) {
                                NetHttpResponse response =
                                    new NetHttpResponse(200,"OK",
                                        4,false);
                                response.send(out);
                                // The 4-byte body echoes the joined session ID.
                                out.writeInt(request.getSession());
                            } else {
                                if (NetDebug.HTTP.show())
                                    Debug.error(this,"run",
                                        "Authentication failed on port "+
                                        getEndpoint().getPort());
                                errorResponse(out,403,
                                    "Invalid validation token.",
                                    request.getSession());
                                handler = null;
                                return FAILED;
                            }
                        } catch (IOException ex) {
                            return FAILED;
                        }
                    }
                    break;
                case NetHttpRequest.REQ_READ:
                    {
                        try {
                            if (!authenticate(request,in,out))
                                return FAILED;
                        } catch (IOException ex) {
                            return FAILED;
                        }

                        // Now ready to receive data from the client.
                        nLeft = HttpSession.BUFFER_SIZE;	// Room to receive
                        try {
                            NetHttpResponse response =
                                new NetHttpResponse(200,"OK",
                                nLeft,false);
                            response.send(out);
                        } catch (IOException ex) {
                            return FAILED;
                        }
                        // No further request is read here; the parent continues on this
                        // connection.
                        return FULL_DUPLEX_WRITE;
                    }
                case NetHttpRequest.REQ_WRITE:
                    try {
                        if (!authenticate(request,in,out))
                            return FAILED;
                    } catch (IOException ex) {
                        return FAILED;
                    }

                    // Remaining request body after the key.
                    nLeft = request.getLength() - DiffieHellman.getKeyLength();
                    // No response is sent yet; epilogue() answers this request.
                    return FULL_DUPLEX_READ;
                case NetHttpRequest.REQ_DATA:
                    try {
                        if (!authenticate(request,in,out))
                            return FAILED;
                    } catch (IOException ex) {
                        return FAILED;
                    }

                    // Remaining request body after the key.
                    nLeft = request.getLength() - DiffieHellman.getKeyLength();
                    // Recorded so that the next intermission() with no data sleeps for IDLE_WAIT
                    // instead of RESPONSE_WAIT.
                    readEmpty = nLeft == 0;
                    // A request marked done ends the phase even after successful authentication.
                    if (request.isDone())
                        return FAILED;
                    else
                        return HALF_DUPLEX;
                case NetHttpRequest.REQ_CLOSE:
                    {
                        // The client is leaving, so the session is closed
                        // as well.
                        try {
                            if (!authenticate(request,in,out))
                                return FAILED;
                        } catch (IOException ex) {
                            return FAILED;
                        }
                        NetHttpResponse response =
                            new NetHttpResponse(200,
                            "Goodbye",0,true);
                        try {
                            response.send(out);
                        } catch (IOException ex) {
                            // failure is OK
                        }
                        // authenticate() has just set handler to the session named in the request.
                        HttpSession h = (HttpSession) handler;
                        h.closeForce();
                        // The session is already closed, so the connection ends as well.
                        return FAILED;
                    }
                default:
                    // Logged whatever the debug setting is.
                    Debug.error(this,"idle","Protocol error - "+request);
                    return FAILED;
            }
        }
    }

    /**
     * Called from the parent during an intermission when it wants to
     * send a response.
     * <P>
     * If there is no data, the response to the client is an empty (204)
     * message.
     *
     * @param out  socket output stream.
     * @param len number of response bytes available (may be zero).
     * @return true if response was sent successfully.
     */
    protected boolean intermission(DataOutputStream out,int len)

    {
        // Use this as an opportunity to give the thread a break.  If the
        // last keep-alive carried no data, sleep for a longer time;
        // otherwise sleep for a short time.
        if (len == 0) {
            // Sleeps only when there is nothing to send. An interrupt just ends the sleep early
            // and the response still goes out.
            try {
                if (readEmpty)
                    Thread.sleep(IDLE_WAIT);
                else
                    Thread.sleep(RESPONSE_WAIT);
            } catch (InterruptedException ie) {
                // swallowed
            }
        }

        HttpResponse response;

        // Data gets a 200 whose content length is exactly len. Otherwise a bodiless 204 is sent.
        if (len > 0)
            response = new NetHttpResponse(200,"OK",len,false);
        else
            response = new NetHttpResponse(204,
                "EMPTY",0,false);
        try {
            response.send(out);
            // Set only after the headers are sent: this is how many body bytes the parent now owes
            // the client.
            nLeft = len;
            return true;
        } catch (IOException ex) {
            return false;
        }
    }

    /**
     * Called to clean up before the thread terminates.  In FULL_DUPLEX_READ mode we send
     * an empty (204) response and then return.
     *
     * @param in  socket input stream.
     * @param out socket output stream.
     */
    protected void epilogue(DataInputStream in,DataOutputStream out)

    {
        // A send request gets no response in idle(), so it is answered here with a 204 before the
        // thread ends.
        if (mode == FULL_DUPLEX_READ) {
            NetHttpResponse response =
                new NetHttpResponse(204,
                    "OK",0,false);
            try {
                response.send(out);
            } catch (IOException ex) {
                // Because this isn't fatal...
            }
        }
        // Cleared after the final response, whether or not it could be sent.
        handler = null;
    }

    /**
     * Called to clean up after the thread goes away.  We don't do anything.
     *
     * @param in  socket input stream.
     * @param out socket output stream.
     */
    protected void shutdown(DataInputStream in,DataOutputStream out)

    {
    }

    /**
     * Returns true only when the session exists and the key matches. The key is read from the body
     * only after the session is found.
     */
    private boolean authenticate(NetHttpRequest request,DataInputStream in,
        DataOutputStream out)
            throws IOException
    {
        HttpSession h = HttpSession.findSession(request.getSession());
        if (h == null) {
            // if requested ID is not found, we can't do authentication.
            errorResponse(out,404,
                "No such session",request.getSession());
            return false;
        }

        // All other methods require a DH authentication using the key and
        // "path." of the request.  If the key doesn't match, we reject
        // the connection.
        in.readFully(key);
        // The key is checked against the request path, so a key fits one path.
        if (h.authenticateData(request.getPath(),key)) {
            // handler changes only on success.
            handler = h;
            return true;
        } else {
            errorResponse(out,403,
                "Invalid authentication token.",
                request.getSession());
            return false;
        }
    }

    /**
     * Every error carries a 4-byte body holding the session ID. Write failures are ignored, and
     * the caller's return value decides the outcome.
     */
    private void errorResponse(DataOutputStream out,int code,String msg,
        int session)
    {
        try {
            NetHttpResponse response =
                new NetHttpResponse(code,msg,4,true);
            response.send(out);
            out.writeInt(session);
        } catch (IOException ex) {
            // Because this isn't fatal...
        }
    }

    public String toString()
        { return getName()+"("+HttpConnection.getModeName(mode)+")"; }
}
