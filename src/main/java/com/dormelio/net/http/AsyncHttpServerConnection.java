package com.dormelio.net.http;

import com.dormelio.net.AsyncConnectionListener;
import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOAdapter;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.net.NetDebug;
import com.dormelio.net.httpCommon.AsyncHttpRequest;
import com.dormelio.net.httpCommon.AsyncHttpResponse;
import com.dormelio.net.httpCommon.HttpRequestRecvListener;
import com.dormelio.net.httpCommon.HttpResponseSendListener;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.util.Debug;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.IOException;

/**
 * <p>Server side of an HTTP tunnel connection.</p>
 * <p/>
 * <p>After creation it reads a {@link NetHttpRequest} from its endpoint.  Once the request has
 * been received, {@link #requestReceived} picks the {@link Processor} for the request type and
 * lets it handle the request.  The processor reads any request body, works on the associated
 * {@link AsyncHttpSession}, and sends the response through the {@link Responder}.</p>
 * <p/>
 * <p>When a response is complete, the connection is either closed or starts reading the next
 * request from the endpoint.</p>
 */
public class AsyncHttpServerConnection extends AsyncHttpConnection
        implements HttpRequestRecvListener {
    /** Start of the body sent with HTTP error responses. */
    private static final String ERROR_HDR = "<html>\n" +
                                            "  <head>\n" +
                                            "  </head>\n" +
                                            "  <body>\n";
    /**
     * See {@link #ERROR_HDR}
     */
    private static final String ERROR_TRL = "\n" +
                                            "  </body>\n" +
                                            "</html>\n";

    /**
     * How long a connection can go without activity before it's culled.
     */
    public static final int IDLE_TIMEOUT = 5000;

    /** Empty response body. */
    private static final byte[] EMPTY_BUFFER = new byte[0];

    /** Connection state lock. */
    private Object lock = new Object();
    /** Processors are responsible for generating all response data. */
    private Responder responder;
    /** Set of processors, indexed by request type. */
    private Processor[] processors;
    /** Connection listener handed to new sessions. */
    private AsyncConnectionListener listener;
    /**
     * Request received from endpoint.
     */
    private NetHttpRequest req = new NetHttpRequest();
    /** Scratch buffer used when draining request content. */
    private byte[] buffer = new byte[256];
    /** Our session. */
    private AsyncHttpSession session = null;
    /** Currently attached processor. */
    private Detachable attached = null;
    /** connection context (used for log field). */
    private String context = null;

    /**
     * Construct a new serverconnection.
     *
     * @param ep           IO endpoint associated with this connection.
     * @param connListener connection listener responsible for this.
     */
    public AsyncHttpServerConnection(AsyncEndpoint ep, AsyncConnectionListener connListener) {
        super(ep);

        listener = connListener;
        // context must be set before the Responder is built, because the Responder constructor
        // copies it into its response.
        context = ep.getInetAddress().getHostAddress() + ":" +
                  ep.getPort();
        // The Responder keeps its own endpoint reference, so close() clearing the outer endpoint
        // does not change the endpoint it writes to.
        responder = new Responder(endpoint, req);
        req.setContext(context);
        // Request types without a processor keep a null slot. requestReceived sends no response
        // for those.
        processors = new Processor[NetHttpRequest.REQUESTS.length];
        processors[NetHttpRequest.REQ_PING] = new PingProcessor();
        processors[NetHttpRequest.REQ_INIT] = new InitProcessor();
        processors[NetHttpRequest.REQ_JOIN] = new JoinProcessor();
        processors[NetHttpRequest.REQ_READ] = new ReadProcessor();
        processors[NetHttpRequest.REQ_WRITE] = new WriteProcessor();
        processors[NetHttpRequest.REQ_DATA] = new DataProcessor();
        processors[NetHttpRequest.REQ_CLOSE] = new CloseProcessor();
        // This runs last so the responder and every processor exist before the first request can
        // be delivered.
        init();
    }

    /**
     * Initialize this connection.
     */
    protected void init() {
        try {
            endpoint.setTimeout(IDLE_TIMEOUT);
            endpoint.setLinger(5);
            req.init(endpoint, this);
        } catch (IOException iox) {
            // If setup fails, the endpoint is closed and no request is read.
            endpoint.beginClose(null);
        }
    }

    //------------------------------------------------------------------------
    // Requests

    /**
     * Called by {@link #req} when request is complete.
     */
    public void requestReceived(AsyncHttpRequest rq) {
        Processor proc = null;

        // Only method 0 is served. Anything else gets a 400, and like every sendError this closes
        // the connection.
        if (req.getMethod() != 0) {
            responder.sendError(400, "Invalid method " +
                                     "for HTTP tunnel request.",
                    "Invalid method for HTTP tunnel request.");
            return;
        }
        try {
            // A request type outside the array lands in the catch below and gets a 404.
            proc = processors[req.getRequest()];
        } catch (ArrayIndexOutOfBoundsException oobx) {
            Debug.error(this, "requestReceived", "Unknown HTTP request " + req.toString());
            responder.sendError(404, "Not found",
                    "Not found");
            return;
        }
        // A null slot sends nothing here.
        if (proc != null) {
            proc.process(req);
        }
    }

    /**
     * called from requestRecv if an exception happens.
     *
     * @param rq  request.
     * @param iox exception that occurs.
     */
    public void requestRecvFailed(AsyncHttpRequest rq, IOException iox) {
        abort("requestRecvFailed", "http request read failed", iox);
        return;
    }

    /**
     * <p>Detaches the currently attached processor from this connection and lets it finish
     * its response.  Throws if nothing is attached.</p>
     */
    public void detach() {
        Detachable d = null;
        // The slot is taken and cleared under the lock, and detach() is called outside it.
        // DataProcessor.detach() sends a new header whose completion calls attach() again, which
        // throws unless the slot is already empty.
        synchronized (lock) {
            d = attached;
            attached = null;
        }
        if (d == null) {
            throw new IllegalStateException("detach when not attached");
        }
        d.detach();
    }

    /**
     * <p>(INTERNAL) Attaches a detachable to this connection.  Throws if one is already
     * attached.</p>
     */
    private void attach(Detachable d) {
        synchronized (lock) {
            // Only one processor may be attached at a time. A second attach throws instead of
            // replacing the first.
            if (attached != null) {
                throw new IllegalStateException("attach when already attached");
            }
            attached = d;
        }
    }

    /**
     * Get I/O endpoint for this connection.
     */
    public AsyncEndpoint getEndpoint() {
        return (endpoint);
    }


    /**
     * Close the connection.
     */
    public void close() {
        AsyncEndpoint ep;
        synchronized (lock) {
            // Swapping the endpoint out under the lock makes a repeated close do nothing. The
            // session reference is only dropped here, not closed; abort() closes it.
            ep = endpoint;
            endpoint = null;
            if (ep != null) {
                ep.beginClose(null);
            }
            session = null;
        }
    }

    /**
     * <p>Aborts a connection...should be called by processors when the connection is dead.</p>
     * <p/>
     * <p>Logs the error when HTTP debugging is on, closes the connection and closes the
     * session it was bound to, if any.</p>
     */
    private void abort(String method, String msg, IOException iox) {
        AsyncHttpSession s;

        // Logging reads endpoint, so it must happen before close() sets it to null.
        if (NetDebug.HTTP.show()) {
            Debug.error(this, method, endpoint.getInetAddress() + "/" + endpoint.getPort() +
                                      ": " + msg + " - " + iox);
        }
        synchronized (lock) {
            // The session is taken before close(), which clears it, and is closed outside the
            // lock.
            s = session;
            session = null;
        }
        close();
        if (s != null) {
            s.close();
        }
    }


    //------------------------------------------------------------------------
    // Responder

    /**
     * <p>Response abstraction...sends http responses back to requester.</p>
     */
    class Responder extends AsyncIOAdapter implements HttpResponseSendListener {
        /** Set to true if we close connection after response is sent. */
        private boolean doClose = false;
        /** Request holder. */
        private NetHttpRequest request;
        /** Response holder. */
        private NetHttpResponse response = new NetHttpResponse();
        /** Temporary buffer to hold response body while we wait for write complete. */
        private byte[] buffer = null;
        /** Buffer length. */
        private int bufLen = 0;
        /** Endpoint for this responder. */
        private AsyncEndpoint endpoint;

        /**
         * Construct a new responder.
         */
        public Responder(AsyncEndpoint ep, NetHttpRequest req) {
            endpoint = ep;
            request = req;
            response.setContext(context);
        }

        /**
         * Sends an error response.
         */
        public void sendError(int code, String msg, String content) {
            // The page is encoded with the platform default charset. Error responses always close
            // the connection once sent.
            byte[] body = new StringBuffer().append(ERROR_HDR).append(content).append(ERROR_TRL).
                    toString().getBytes();

            sendResponse(code, msg, body, true);
        }

        /**
         * Sends a response, given response info (code, message, body).
         */
        public void sendResponse(int code, String msg, byte[] body, boolean close) {
            buffer = body;
            // A null body is sent as an empty one. The header announces exactly bufLen bytes.
            bufLen = body == null ? 0 : body.length;
            response.init(code, msg, bufLen, close);
            doClose = close;
            response.send(endpoint, this);
        }


        /**
         * Sends a response header; the given listener takes care of the body.
         */
        public void sendResponse(int code, String msg, int len, boolean close,
                                 HttpResponseSendListener l) {
            buffer = null;
            // -1 tells responseSent() below that this Responder writes no body. l receives the
            // send notifications and writes the len bytes itself.
            bufLen = -1;
            response.init(code, msg, len, close);
            doClose = close;
            response.send(endpoint, l);
        }

        /**
         * call this when you're done writing response data to the output stream.
         */
        public void responseComplete() {
            // Without close, the same endpoint and request object are reused. The per-request
            // session reference is dropped and reading the next request begins.
            if (doClose) {
                AsyncHttpServerConnection.this.close();
            } else {
                session = null;
                request.init(endpoint, AsyncHttpServerConnection.this);
            }
        }

        /**
         * called if response transmission fails.
         */
        public void responseSendFailed(AsyncHttpResponse resp, IOException iox) {
            abort("responseSendFailed", "Error sending HTTP response " + resp, iox);
        }

        /**
         * called when response send completes.
         */
        public void responseSent(AsyncHttpResponse resp) {
            if (bufLen > 0) {
                try {
                    // A true result means the body was written at once. Otherwise writeComplete()
                    // finishes the response later.
                    if (endpoint.beginWriteFully(buffer, 0, bufLen, this)) {
                        responseComplete();
                    }
                } catch (IOException iox) {
                    abort("responseSent", "Error writing HTTP response body", iox);
                }
            } else if (bufLen == 0) {
                responseComplete();
            }
        }

        /**
         * called when write completes.
         */
        public void writeComplete(AsyncIORequest ioReq) {
            try {
                // finishRequest() raises any write error before the response counts as done.
                ioReq.finishRequest();
                responseComplete();
            } catch (IOException iox) {
                abort("writeComplete", "Error writing HTTP response bode", iox);
            }
        }

        /**
         * Encodes an int as four big-endian bytes.
         */
        public byte[] encodeInt(int n) {
            byte[] encoded = new byte[4];
            // Example: 258 becomes {0, 0, 1, 2}, and -1 becomes four 0xFF bytes.
            encoded[0] = (byte) ((n >> 24) & 0xFF);
            encoded[1] = (byte) ((n >> 16) & 0xFF);
            encoded[2] = (byte) ((n >> 8) & 0xFF);
            encoded[3] = (byte) (n & 0xFF);
            return (encoded);
        }
    }

    //------------------------------------------------------------------------
    // Processors

    /**
     * A processor handles one type of http request; all necessary data is embedded in the
     * {@link NetHttpRequest} instance.  One processor per request type is created with the
     * connection and kept in {@link #processors}.
     * Processors are also responsible for reading any post-fix data from the endpoint.
     * By default there is no post-fix data, but the subclass can read it if needed.  Once a
     * processor is finished it calls the {@link AsyncHttpServerConnection#responder} to send
     * the response.
     */
    abstract class Processor extends AsyncIOAdapter {
        /** Amount of data to skip. */
        protected int skip = 0;
        /** Incoming request. */
        protected NetHttpRequest request = null;

        /**
         * Performs initial processing for this processor.
         */
        public abstract void process(NetHttpRequest req);

        /**
         * <p>Reads and discards the given number of bytes from the endpoint.  Returns true if
         * all of them were drained without blocking.</p>
         */
        protected boolean drain(int nBytes) {
            // skip is a field, not a local, so readComplete() can resume a drain that had to wait.
            boolean wouldBlock = false;
            int nRead;
            int n;

            for (skip = nBytes; skip > 0 && !wouldBlock; ) {
                // At most one scratch buffer of 256 bytes is read per step. Draining 600 bytes
                // takes chunks of 256, 256 and 88.
                n = Math.min(buffer.length, skip);
                try {
                    nRead = endpoint.beginRead(buffer, 0, n, this);
                    // A count of zero or less means the read is pending and readComplete() will
                    // continue it. Leaving the loop then makes drain() return false.
                    if (nRead > 0) {
                        skip -= nRead;
                    } else {
                        // no data avialable...back off.
                        wouldBlock = true;
                    }
                } catch (IOException iox) {
                    abort("drain", "http request content read failed", iox);
                    // After an abort the caller gets false and sends no response.
                    return (false);
                }
            }
            // A drain of 0 bytes returns true without reading.
            return (skip == 0);
        }

        /**
         * Calls readDone() or drainDone().
         */
        public void readComplete(AsyncIORequest ioReq) {
            int n;

            try {
                n = ioReq.finishRequest();
                // A positive skip means this completion belongs to a drain, and the bytes just
                // read are subtracted before it continues. Otherwise it is a read the subclass
                // started.
                if (skip > 0) {
                    if (drain(skip - n)) {
                        drainDone();
                    }
                } else {
                    readDone(ioReq.getBuffer(), ioReq.getOffset(), n);
                }
            } catch (IOException iox) {
                abort("readComplete", "error reading requet body", iox);
            }
        }

        /**
         * Called when a read completes.
         */
        public void readDone(byte[] buf, int off, int len) {
            // Subclasses that start reads through this adapter must override this.
            throw new UnsupportedOperationException("readDone not overridden");
        }

        /**
         * Called when a drain completes.
         */
        public void drainDone() {
            throw new UnsupportedOperationException("drainDone not overridden");
        }

    }

    //------------------------------------------------------------------------
    // Ping

    /**
     * Used to handle pings or other unparameterized requests.
     */
    class PingProcessor extends Processor {
        /** Our OK. */
        private byte[] OK = "OK\r\n".getBytes();

        PingProcessor() {
        }

        public void process(NetHttpRequest req) {
            // Any body is discarded before answering. If the drain has to wait, drainDone() sends
            // the same reply, and the connection stays open either way.
            if (drain(req.getLength())) {
                responder.sendResponse(200, "OK", OK, false);
            }
        }

        public void drainDone() {
            responder.sendResponse(200, "OK", OK, false);
        }
    }


    //------------------------------------------------------------------------
    // The Init processor sends back the session ID, followed by the DH response and the mode.


    /**
     * InitProcessor initiates a new {@link AsyncHttpSession}, and sends the negotiated session
     * id to the client.
     */
    class InitProcessor extends Processor implements AsyncHttpSessionListener,
            HttpResponseSendListener {

        /**
         * Nothing sent yet.
         */
        private static final byte P_SENT_NONE = 0;

        /**
         * Sending session ID to endpoint.
         */
        private static final byte P_SENDING_SESSION_ID = 1;

        /**
         * Sent session ID to endpoint.
         */
        private static final byte P_SENT_SESSION_ID = 2;

        /**
         * Sending DH response to endpoint.
         */
        private static final byte P_SENDING_DH_RESPONSE = 3;

        /**
         * Sent DH response to endpoint.
         */
        private static final byte P_SENT_DH_RESPONSE = 4;

        /**
         * Sending mode to endpoint.
         */
        private static final byte P_SENDING_MODE = 5;

        /**
         * Sent mode to endpoint.
         */
        private static final byte P_SENT_MODE = 6;

        /**
         * Progress through the negotiation states.
         */
        private volatile byte progress = P_SENT_NONE;

        /**
         * DH challenge read from the request.
         */
        private byte[] dhRaw = new byte[DiffieHellman.getChallengeLength()];
        /**
         * DH string representation cache.
         */
        private byte[] dhResp = null;

        /**
         * mode cache.
         */
        private int mode;


        InitProcessor() {
        }

        /**
         * Called to handle a new session.
         */
        public void process(NetHttpRequest req) {
            // One InitProcessor serves every INIT on this connection, so state from an earlier
            // request is reset first.
            synchronized (lock) {
                request = req;
                session = null;
                dhResp = null;
                mode = 0;
                progress = P_SENT_NONE;
            }
            // The body must be exactly one DH challenge. Any other length gets a 400 and the
            // connection closes.
            if (req.getLength() != DiffieHellman.getChallengeLength()) {
                responder.sendError(400,
                        "Invalid validation token", null);
                return;
            }
            try {
                // A true result means the challenge was read at once. Otherwise readComplete()
                // calls processDH().
                if (endpoint.beginReadFully(dhRaw, this)) {
                    processDH();
                }
            } catch (IOException iox) {
                abort("process", "error reading validation token", iox);
            }
        }

        /**
         * Called by responder when a response is ready.
         */
        public void responseSent(AsyncHttpResponse resp) {
            byte[] sidRaw = null;

            // The header is out. The body starts with the session ID as four big-endian bytes.
            sidRaw = responder.encodeInt(session.getID());
            try {
                // progress is set before the write starts, so a later writeComplete() knows which
                // step finished.
                progress = P_SENDING_SESSION_ID;
                if (endpoint.beginWriteFully(sidRaw, this)) {
                    synchronized (this) {
                        progress = P_SENT_SESSION_ID;
                        sendDHResponse();
                    }
                }
            } catch (IOException iox) {
                abort("responseSent",
                        "error writing HTTP protocol negotiation parameters", iox);
            }
        }

        /**
         * Session establishment failed somehow?
         */
        public void responseSendFailed(AsyncHttpResponse resp, IOException iox) {
            abort("responseSendFailed", "error sending INIT response", iox);
        }

        /**
         * Called when the validation token has been read.
         */
        public void readComplete(AsyncIORequest ioReq) {
            try {
                ioReq.finishRequest();
                processDH();
            } catch (IOException iox) {
                abort("readComplete", "error reading INIT validation token", iox);
            }
        }

        /**
         * Called when a negotiation write completes; moves on to the next step.
         */
        public void writeComplete(AsyncIORequest ioReq) {
            try {
                ioReq.finishRequest();
            } catch (IOException iox) {
                abort("writeComplete", "error writing HTTP protocol negotiation parameters",
                        iox);
                return;
            }
            // Only the three sending states advance. Any other value is ignored.
            switch (progress) {
                case P_SENDING_SESSION_ID:
                    progress = P_SENT_SESSION_ID;
                    sendDHResponse();
                    break;
                case P_SENDING_DH_RESPONSE:
                    progress = P_SENT_DH_RESPONSE;
                    sendMode();
                    break;
                case P_SENDING_MODE:
                    progress = P_SENT_MODE;
                    // The session stops reporting to this processor before the connection moves on
                    // to the next request.
                    session.setSessionListener(null);
                    session = null;
                    responder.responseComplete();
                    break;
            }
        }

        /**
         * Process a DH line.
         */
        private void processDH() {
            // The challenge is decoded with the platform default charset.
            String dhStr = new String(dhRaw);

            session = AsyncHttpSession.getInstance(endpoint, listener);
            session.setSessionListener(this); // could be synchronous!
            session.setResponse(dhStr);
            // The content length covers 4 bytes of session ID, the DH response and 4 bytes of
            // mode. It only matches when the DH response is exactly challenge-length bytes; for
            // example, a 64-byte challenge gives 72.
            responder.sendResponse(200, "OK", 8 + DiffieHellman.getChallengeLength(),
                    false, this);
        }

        /**
         * Sets the DH response.
         */
        public void setDHResponse(String response) {
            synchronized (lock) {
                dhResp = response.getBytes();
            }
            sendDHResponse();
        }

        /**
         * Sends the DH response, if it's there, or returns (the response send will reinvoke this
         * method via
         * the writeComplete() notification).
         */
        private void sendDHResponse() {
            synchronized (lock) {
                // The DH response goes out only when it is known and the session ID is fully
                // written. Whichever of the two events comes last triggers the send.
                if (dhResp != null && progress == P_SENT_SESSION_ID) {
                    try {
                        progress = P_SENDING_DH_RESPONSE;
                        if (endpoint.beginWriteFully(dhResp, this)) {
                            progress = P_SENT_DH_RESPONSE;
                            sendMode();
                        }
                    } catch (IOException iox) {
                        abort("writeComplete", "error writing HTTP protocol negotiation parameters", iox);
                    }
                }
            }
        }

        /**
         * Sets the mode for the endpoint.
         */
        public void setMode(int mode) {
            synchronized (lock) {
                this.mode = mode;
            }
            sendMode();
        }

        /**
         * Sends the negotiated mode.
         */
        private void sendMode() {
            synchronized (lock) {
                // A mode of 0 counts as not yet known. Mode goes out only once it is nonzero and
                // the DH response is fully written.
                if (mode != 0 &&
                    progress == P_SENT_DH_RESPONSE) {
                    try {
                        progress = P_SENDING_MODE;
                        byte[] modeBuf = responder.encodeInt(mode);
                        if (endpoint.beginWriteFully(modeBuf, this)) {
                            progress = P_SENT_MODE;
                            responder.responseComplete();
                        }
                    } catch (IOException iox) {
                        abort("sendMode", "error writing HTTP protocol negotiation parameters", iox);
                    }
                }
            }
        }
    }

    /**
     * JoinProcessor attempts to attach the connection to an existing session.
     */
    class JoinProcessor extends Processor {
        /**
         * Construct a new join processor.
         */
        JoinProcessor() {
        }

        /**
         * Called to join an existing session.
         */
        public void process(NetHttpRequest req) {
            // Authentication uses exactly getKeyLength() bytes read from the body.
            byte[] key = new byte[DiffieHellman.getKeyLength()];
            request = req;
            session = AsyncHttpSession.findInstance(req.getSession());
            // An unknown session ID gets a 404 and the connection closes.
            if (session == null) {
                responder.sendError(404, "Unknown session",
                        "Unknown session");
                return;
            }
            // The session hears of the join before the key is read, and hears through joinFailed()
            // if reading it fails.
            session.receivedJoin();
            try {
                if (endpoint.beginReadFully(key, this)) {
                    processKey(key);
                }
            } catch (IOException iox) {
                session.joinFailed(iox);
                // A failed read closes the connection without sending a response.
                AsyncHttpServerConnection.this.close();
            }
        }

        private void processKey(byte[] key) {
            if (!session.authenticate(request, key)) {
                // Failed authentication gets a 401 and closes the connection.
                responder.sendError(401, "Authentication failed.",
                        "Authentication failed.");
                return;
            } else {
                // A successful join answers with the four-byte session ID and keeps the connection
                // open.
                responder.sendResponse(200, "OK", responder.encodeInt(session.getID()),
                        false);
            }
        }

        /**
         * Called when a key is read from the endpoint.
         */
        public void readComplete(AsyncIORequest ioReq) {
            try {
                ioReq.finishRequest();
                processKey(ioReq.getBuffer());
            } catch (IOException iox) {
                session.joinFailed(iox);
                AsyncHttpServerConnection.this.close();
            }
        }
    }


    /**
     * AuthProcessor executes authentication common processing for subclasses.  Subclasses call
     * execute if authentication succeeds.
     */
    abstract class AuthProcessor extends Processor {
        /**
         * Construct a new authenticating processor.
         */
        AuthProcessor() {
        }

        /**
         * Called to handle a request on an existing session.
         */
        public void process(NetHttpRequest req) {
            byte[] key = new byte[DiffieHellman.getKeyLength()];
            request = req;
            session = AsyncHttpSession.findInstance(req.getSession());
            if (session == null) {
                responder.sendError(404, "Unknown session",
                        "Unknown session");
                return;
            }
            try {
                if (endpoint.beginReadFully(key, this)) {
                    processKey(key);
                }
            } catch (IOException iox) {
                // Unlike a join, a failed key read here only drops the session reference. The
                // session itself stays open.
                session = null;
                AsyncHttpServerConnection.this.close();
            }
        }

        private void processKey(byte[] key) {
            if (!session.authenticate(request, key)) {
                responder.sendError(401, "Authentication failed.",
                        "Authentication failed.");
                return;
            } else {
                // execute() runs only after the key authenticates.
                execute();
            }
        }

        /**
         * Subclass should implement this method to execute the opcode.
         */
        protected abstract void execute();

        /**
         * Called when a key is read from the endpoint.
         */
        public void readComplete(AsyncIORequest ioReq) {
            try {
                ioReq.finishRequest();
                processKey(ioReq.getBuffer());
            } catch (IOException iox) {
                session = null;
                AsyncHttpServerConnection.this.close();
            }
        }
    }

    /**
     * CloseProcessor processes a close request after authentication occurs.
     */
    class CloseProcessor extends AuthProcessor {

        CloseProcessor() {
        }

        /**
         * Called after authentication, tears down the session.
         */
        protected void execute() {
            // The session is closed, but the connection stays open for further requests.
            session.close();
            session = null;
            responder.sendResponse(200, "OK", EMPTY_BUFFER, false);
        }
    }

    /**
     * ReadProcessor processes an HTTP read after authentication occurs.
     */
    class ReadProcessor extends AuthProcessor implements Detachable, HttpResponseSendListener {
        ReadProcessor() {
        }

        /**
         * Called after authentication, sends the response header for the read.
         */
        protected void execute() {
            // The header promises HttpSession.BUFFER_SIZE bytes. The body is left to the session
            // through readAttach().
            responder.sendResponse(200, "OK", HttpSession.BUFFER_SIZE, false, this);
        }

        public void responseSent(AsyncHttpResponse resp) {
            // The processor attaches before handing the connection to the session, so a detach()
            // from the session finds it attached instead of throwing.
            attach(this);
            session.readAttach(AsyncHttpServerConnection.this, HttpSession.BUFFER_SIZE);
        }

        public void responseSendFailed(AsyncHttpResponse resp, IOException iox) {
            abort("responseSendFailed", "Error sending READ response", iox);
            return;
        }

        public void detach() {
            // Detaching ends the response, and the connection then closes or reads its next
            // request.
            responder.responseComplete();
        }
    }


    /**
     * WriteProcessor processes an HTTP write after authentication occurs.
     */
    class WriteProcessor extends AuthProcessor implements Detachable {
        WriteProcessor() {
        }

        /**
         * Called after authentication, hands the request body to the session.
         */
        protected void execute() {
            attach(this);
            // The session gets the body bytes that follow the key, so their count is request
            // length minus key length.
            session.writeAttach(AsyncHttpServerConnection.this,
                    request.getLength() - DiffieHellman.getKeyLength());
        }

        public void detach() {
            // 204 with an empty body, sent once the session lets go of the connection.
            responder.sendResponse(204, "OK", EMPTY_BUFFER, false);
        }
    }

    /**
     * DataProcesor received either a WRITE or a READ.  Writes data asynchronously, and copies out
     * as much data as is requested.
     */
    class DataProcessor extends AuthProcessor implements Detachable, HttpResponseSendListener {
        /**
         * Tracks whether response is sent.
         */
        boolean responseSent = false;

        DataProcessor() {
        }

        /**
         * Called after authentication; writes the request body to the session if there is one,
         * otherwise responds with the data available.
         */
        protected void execute() {
            // This is the payload size after the key. An n of 0 or less means nothing to write, so
            // the request goes straight to the read phase.
            int n = (request.getLength() - DiffieHellman.getKeyLength());

            if (n > 0) {
                // responseSent false marks the write phase, so the matching detach() sends the
                // read header instead of finishing.
                responseSent = false;
                attach(this);
                session.writeAttach(AsyncHttpServerConnection.this,
                        request.getLength() - DiffieHellman.getKeyLength());
            } else {
                responseSent = true;
                // The header announces whatever the session has available at this moment.
                responder.sendResponse(200, "OK", session.bytesAvailable(), false,
                        this);
            }
        }

        public void responseSent(AsyncHttpResponse resp) {
            // With nothing available there is nothing to read, and the response ends without
            // attaching.
            if (resp.getLength() > 0) {
                attach(this);
                session.readAttach(AsyncHttpServerConnection.this, resp.getLength());
            } else {
                responder.responseComplete();
            }
        }

        public void responseSendFailed(AsyncHttpResponse resp, IOException iox) {
            abort("responseSendFailed", "Error sending READ response", iox);
            return;
        }

        public void detach() {
            // A detach() after the read phase ends the response. A detach() after the write phase
            // starts the read phase.
            if (responseSent) {
                responder.responseComplete();
            } else {
                responseSent = true;
                responder.sendResponse(200, "OK", session.bytesAvailable(), false, this);
            }
        }
    }

    //------------------------------------------------------------------------
    // Types

    /**
     * Interface that indicates a target of detachement.
     */
    interface Detachable {

        /**
         * Called if a higher-level detach operation occurs.
         */
        void detach();
    }
}
