package com.dormelio.net.nio;

import com.dormelio.net.AbstractAsyncEndpoint;
import com.dormelio.net.AsyncIOListener;
import com.dormelio.net.AsyncIORequestImpl;
import com.dormelio.net.RequestQueue;
import com.dormelio.util.AtomicInt;
import com.dormelio.util.Debug;

import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;

/**
 * Selector-based AsyncEndpoint.
 * <p>
 */
public class SelectorAsyncEndpoint extends AbstractAsyncEndpoint
{
    /**
     * Routes dispatcher events for the channel to this endpoint's procs. Every event for the
     * channel runs the same Runnable objects held by the endpoint.
     */
    static class SelectorIOState extends AsyncIOState
    {
        private final SelectorAsyncEndpoint endpoint;

        public SelectorIOState(SelectorAsyncEndpoint endpoint,
                               SocketChannel chnl) throws IOException
        {
            super(chnl);
            this.endpoint = endpoint;
        }

        public Runnable getConnectProc() {
            return endpoint.connectProc;
        }

        public Runnable getReadProc() {
            return endpoint.readProc;
        }

        public Runnable getWriteProc() {
            return endpoint.writeProc;
        }

        public Runnable getTimeoutProc() {
            return endpoint.timeoutProc;
        }
    }

    private SocketChannel chnl;
    private AsyncIOState ioState;
    private Runnable connectProc;
    private Runnable readProc;
    private Runnable writeProc;
    private Runnable timeoutProc;
    private AsyncIORequestImpl connectReq = null;
    private AsyncIORequestImpl closeReq = null;
    private RequestQueue readQueue = new RequestQueue();
    private RequestQueue writeQueue = new RequestQueue();
    /**
     * Identity hash until a connection completes, then replaced by "[localPort/remotePort]".
     */
    private String connectionID = "[" + System.identityHashCode(this) + "]";
    /**
     * Each guard is 1 while one thread is inside processQueue for that queue, and 0 otherwise.
     */
    private AtomicInt readGuard = AtomicInt.getInstance(0);
    private AtomicInt writeGuard = AtomicInt.getInstance(0);

    /**
     * The generic constructor for a SelectorAsyncEndpoint is used for
     * the beginConnect case.
     * @throws IOException if AsyncIOManager is not available
     */
    public SelectorAsyncEndpoint() throws IOException
    {
        // isAvailable creates the AsyncIOManager singleton if it does not exist yet.
        if (!AsyncIOManager.isAvailable()) {
            throw new IOException("No AsyncIO Manager available.");
        }

        connectProc = new Runnable() {
            public void run() {
                AsyncIORequestImpl req;

                // Taking and clearing connectReq under the endpoint lock lets only one run take
                // the request.
                synchronized (SelectorAsyncEndpoint.this) {
                    req = connectReq;
                    connectReq = null;
                }

                req.execute();
            }
        };
        readProc = new Runnable() {
            public void run() {
                processQueue(readQueue, SelectionKey.OP_READ, readGuard);
            }
        };
        writeProc = new Runnable() {
            public void run() {
                processQueue(writeQueue, SelectionKey.OP_WRITE, writeGuard);
            }
        };
        timeoutProc = new Runnable() {
            public void run() {
                // Fails the oldest queued read. The dispatcher cleared OP_READ before queueing
                // this proc, so OP_READ is re-added only when remove() reports further reads
                // waiting.
                AsyncIORequestImpl req = (AsyncIORequestImpl)readQueue.getHead();

                req.fail(new SocketTimeoutException("Read timed out"));

                if (readQueue.remove()) {
                    // Make sure other reads get a chance
                    ioState.addOp(SelectionKey.OP_READ);
                }
            }
        };
    }

    /**
     * Special usage constructor for when a SocketChannel from a
     * ServerSocket has been made available.
     * @param c the already connected channel
     * @throws IOException if AsyncIOManager is not available
     */
    protected SelectorAsyncEndpoint(SocketChannel c) throws IOException
    {
        this();
        chnl = c;
        // A channel must be non-blocking before it can be registered with a Selector.
        chnl.configureBlocking(false);
        state.set(ST_CONNECTED);
        ioState = new SelectorIOState(this, chnl);
    }

    /**
     * Called on the worker pool from readProc, writeProc or run(). Drains requests from the head
     * until one cannot finish.
     */
    private void processQueue(RequestQueue queue, int mask, AtomicInt guard)
    {
        // The processQueue method is called only when an action occurs
        // on a particular op key.  The dispatcher removes the op from the
        // key's interest set before notifying us, and we re-enable it once
        // a request has to wait again.

        // The guard keeps a single thread at a time working on this queue.

        if (!guard.compareAndSet(0, 1)) {
            // Another thread is already processing this queue.

            return;
        }

        boolean running = true;
        boolean pending = false;
        long timeout = 0;

        while (running) {
            AsyncIORequestImpl req = (AsyncIORequestImpl)queue.getHead();

            if (req != null) {
                // false means the request must wait for the op again. It stays at the head and its
                // timeout is kept.
                running = req.execute();

                if (!running) {
                    // Move this op back to interested
                    pending = true;
                    timeout = req.getTimeout();
                } else {
                    // Remove this action from the queue

                    running = queue.remove();
                    // remove() above is true when more requests are queued, which keeps the loop
                    // going with the next head.
                    req.dispose();
                    timeout = 0;
                }
            } else {
                // Something has caused us to be notified with no requests on
                // the queue.

                Debug.error(this, "processQueue", getID() + ": Notify " + mask +
                            " ready with no request queued!");

                timeout = 0;
                running = false;
            }
        }

        // The guard is released before the op is re-enabled, so a worker started by the next
        // readiness event is not turned away.
        if (!guard.compareAndSet(1, 0)) {
            Debug.error(this, "processQueue", "reset guard for " + mask +
                        " when not set!");
        }

        // Only reads carry a timeout, and 0 clears it. checkTimeouts compares a positive value
        // against System.currentTimeMillis(), so it is an absolute time.
        if (mask == SelectionKey.OP_READ) {
            ioState.setTimeout(timeout);
        }

        if (pending) {
            // The request is still waiting, so signal the manager thread
            // that it can service the op again.
            ioState.addOp(mask);
        }
    }

    /**
     * @see com.dormelio.net.AsyncEndpoint#getInetAddress
     */
    public InetAddress getInetAddress()
    {
        // Before a channel exists, the getters return null, 0 or false and the setters do nothing.
        if (chnl == null) {
            return null;
        }

        return chnl.socket().getInetAddress();
    }

    /**
     * @see com.dormelio.net.AsyncEndpoint#getPort
     */
    public int getPort()
    {
        if (chnl == null) {
            return 0;
        }

        return chnl.socket().getPort();
    }

    /**
     * @see com.dormelio.net.AsyncEndpoint#getLocalAddress
     */
    public InetAddress getLocalAddress()
    {
        if (chnl == null) {
            return null;
        }

        return chnl.socket().getLocalAddress();
    }

    /**
     * @see com.dormelio.net.AsyncEndpoint#getLocalPort
     */
    public int getLocalPort()
    {
        if (chnl == null) {
            return 0;
        }

        return chnl.socket().getLocalPort();
    }

    /**
     * @see com.dormelio.net.AsyncEndpoint#getLinger
     */
    public int getLinger() throws SocketException
    {
        if (chnl == null) {
            return 0;
        }

        return chnl.socket().getSoLinger();
    }

    /**
     * @see com.dormelio.net.AsyncEndpoint#setLinger
     */
    public void setLinger(int linger) throws SocketException
    {
        if (chnl == null) {
            return;
        }

        // A linger of 0 or less turns SO_LINGER off.
        chnl.socket().setSoLinger(linger > 0, linger);
    }

    /**
     * @see com.dormelio.net.AsyncEndpoint#getTcpNoDelay
     */
    public boolean getTcpNoDelay() throws SocketException
    {
        if (chnl == null) {
            return false;
        }

        return chnl.socket().getTcpNoDelay();
    }

    /**
     * @see com.dormelio.net.AsyncEndpoint#setTcpNoDelay
     */
    public void setTcpNoDelay(boolean on) throws SocketException
    {
        if (chnl == null) {
            return;
        }

        chnl.socket().setTcpNoDelay(on);
    }

    /**
     * @see com.dormelio.net.AsyncEndpoint#beginConnect
     */
    public void beginConnect(InetAddress addr, int port, AsyncIOListener lst)
    {
        setCalled(addr, port);

        InetSocketAddress sa = new InetSocketAddress(addr, port);
        // The request is built before the state check, so a refused connect can still be reported
        // through the listener.
        AsyncIORequestImpl req =
            AsyncIORequestImpl.getConnectReq(this,
                                             addr, port, handler, lst);

        // Only one connect may move the endpoint out of ST_DISCONNECTED.
        if (!state.compareAndSet(ST_DISCONNECTED, ST_CONNECTING)) {
            // Already connecting or connected, we can't complete the
            // beginConnect here, so we have to do it with an error.

            req.fail(new IOException("beginConnect when AsyncEndpoint is not disconnected."));
            req.dispose();

            return;
        }

        connectReq = req;

        try {
            chnl = SocketChannel.open();
            chnl.configureBlocking(false);
            ioState = new SelectorIOState(this, chnl);
        } catch (IOException iox) {
            // Reverting to ST_DISCONNECTED lets a later beginConnect try again.
            state.set(ST_DISCONNECTED);
            chnl = null;

            connectReq.fail(iox);
            connectReq = null;
            req.dispose();

            return;
        }

        // Now we need to catch up with the state of the connection.  When
        // actualConnect is called, the connect step will already be finished.

        try {
            // A non-blocking connect() returns true only when the connection is made at once.
            // Otherwise OP_CONNECT is enabled and connectProc completes the request later on the
            // worker pool.
            if (chnl.connect(sa)) {
                connectionID = "[" + getLocalPort() + "/" + getPort() + "]";
                state.set(ST_CONNECTED);
                ioState.removeOp(SelectionKey.OP_CONNECT);
                connectReq.dispatch();
                connectReq = null;
                req.dispose();
            } else {
                ioState.addOp(SelectionKey.OP_CONNECT);
            }
        } catch (IOException iox) {
            state.set(ST_DISCONNECTED);
            // The key is cancelled before the channel is closed.
            ioState.unregister();

            try {
                chnl.close();
            } catch (IOException dummy) {
                // No error to handle during close after failed connection
            }

            connectReq.fail(iox);
            connectReq = null;
            req.dispose();
        }
    }

    /**
     * @see com.dormelio.net.AsyncEndpoint#beginWrite
     */
    public int beginWrite(byte[] buf, int off, int len,
                          AsyncIOListener lst) throws IOException
    {
        // The range is checked before the connection state, so a bad offset or length throws even
        // when not connected.
        rangeCheck(buf.length, off, len);

        if (state.get() != ST_CONNECTED) {
            throw new IOException("beginWrite when AsyncEndpoint is not connected.");
        }

        AsyncIORequestImpl req = AsyncIORequestImpl.getWriteReq(this, buf,
                                                                off, len,
                                                                handler, lst);

        // add() is true only when the queue was empty, and then the write is tried at once on the
        // caller's thread. Otherwise the request waits behind earlier writes and 0 is returned.
        if (writeQueue.add(req)) {
            // Added to an empty queue

            try {
                int n = actualWrite(req, buf, off, len);
                req.addHistory(SelectionKey.OP_WRITE, 0, off, len, n);

                // Any positive count completes the request even if fewer than len bytes went out.
                // Example: len 5000 returns at most 2048.
                if (n > 0) {
                    // Finished in a single shot, synchronous mode
                    boolean process = writeQueue.remove();

                    req.dispose();

                    // remove() is true when other writes were queued meanwhile, and those are
                    // served on the worker pool.
                    if (process) {
                        ioState.run(writeProc);
                    }

                    return n;
                } else {
                    // Nothing was written, so the request stays at the head until the dispatcher
                    // reports OP_WRITE.
                    ioState.addOp(SelectionKey.OP_WRITE);
                }
            } catch (IOException iox) {
                boolean process = writeQueue.remove();

                req.dispose();

                if (process) {
                    ioState.run(writeProc);
                }

                throw iox;
            }
        }

        return 0;
    }

    /**
     * @see com.dormelio.net.AbstractAsyncEndpoint#beginReadImpl
     */
    protected int beginReadImpl(byte[] buf, int off, int len,
                                AsyncIOListener lst) throws IOException
    {
        if (state.get() != ST_CONNECTED) {
            throw new IOException("beginRead when AsyncEndpoint is not connected.");
        }

        AsyncIORequestImpl req = AsyncIORequestImpl.getReadReq(this, buf,
                                                               off, len,
                                                               getTimeout(),
                                                               handler, lst);

        // As in beginWrite, only a request added to an empty queue is tried at once. A positive
        // count completes it, possibly with fewer than len bytes.
        if (readQueue.add(req)) {
            // Added to an empty queue

            try {
                int n = actualRead(req, buf, off, len);
                req.addHistory(SelectionKey.OP_READ, 0, off, len, n);

                if (n > 0) {
                    // Finished in a single shot, synchronous mode
                    boolean process = readQueue.remove();

                    // Remove the timeout now that we know the read
                    // has succeeded.

                    ioState.setTimeout(0);

                    req.dispose();

                    if (process) {
                        ioState.run(readProc);
                    }

                    return n;
                }

                // The timeout is set before OP_READ is enabled, so checkTimeouts sees it as soon
                // as the selector watches for reads.
                ioState.setTimeout(req.getTimeout());
            } catch (IOException iox) {
                boolean process = readQueue.remove();

                req.dispose();

                if (process) {
                    ioState.run(readProc);
                }

                throw iox;
            }

            ioState.addOp(SelectionKey.OP_READ);
        }

        return 0;
    }

    /**
     * @see com.dormelio.net.AbstractAsyncEndpoint#actualConnect
     */
    protected boolean actualConnect(AsyncIORequestImpl req, InetAddress addr,
                                    int port) throws IOException
    {
        // The move from ST_CONNECTING to ST_FINISHING_CONNECTION lets only one caller finish the
        // connect; the other returns false.
        try {
            // There's a race here between beginConnect finding synchronous
            // completion and the selector portion of this class, which will
            // notify of connection establishment.

            if (!state.compareAndSet(ST_CONNECTING, ST_FINISHING_CONNECTION)) {
                return false;
            }

            chnl.finishConnect();
            state.set(ST_CONNECTED);
            connectionID = "[" + getLocalPort() + "/" + getPort() + "]";

            return true;
        } catch (NoConnectionPendingException npx) {
            // There's a race here too, where the connection completed
            // asynchronously.  OK.

            state.compareAndSet(ST_FINISHING_CONNECTION, ST_CONNECTING);
            return false;
        } catch (IOException iox) {
            // Any other failure leaves the endpoint disconnected.
            state.set(ST_DISCONNECTED);
            throw iox;
        }
    }

    /**
     * @see com.dormelio.net.AbstractAsyncEndpoint#actualRead
     */
    protected int actualRead(AsyncIORequestImpl req, byte[] buf, int off,
                             int len) throws IOException
    {
        // Read into a pooled direct buffer, then flip() it and copy the
        // data out to the caller's array.

        PooledByteBuffer pooled = PooledByteBuffer.getInstance();

        ByteBuffer bb = pooled.getBuffer();
        int cap = bb.capacity();
        int n = 0;

        // Each read is capped at the buffer capacity. Example: with len 5000 the limit is 2048, so
        // at most 2048 bytes are copied out.
        len = cap < len ? cap : len;
        bb.limit(len);

        try {
            n = chnl.read(bb);

            // -1 from read means the peer closed its side and becomes EOFException. 0 is a normal
            // empty non-blocking read.
            if (n < 0) {
                throw new EOFException();
            }

            // flip() sets the limit to n and the position to 0, so get copies exactly the bytes
            // read.
            bb.flip();
            bb.get(buf, off, n);
        } finally {
            // The buffer returns to the pool on success and failure alike, only after the copy,
            // and must not be used past this point.
            pooled.dispose();

            // Just in case cancel forgot to clear us
            ioState.setTimeout(0);
        }

        return n;
    }

    /**
     * @see com.dormelio.net.AbstractAsyncEndpoint#actualWrite
     */
    protected int actualWrite(AsyncIORequestImpl req, byte[] buf, int off,
                              int len) throws IOException
    {
        // Copy the caller's data into a pooled direct buffer, then flip()
        // it before writing it to the channel.

        PooledByteBuffer pooled = PooledByteBuffer.getInstance();

        ByteBuffer bb = pooled.getBuffer();
        int cap = bb.capacity();
        int n = 0;

        // Same 2048-byte cap as actualRead; bytes past the cap are not sent by this call.
        len = cap < len ? cap : len;

        bb.put(buf, off, len);
        bb.flip();
        try {
            // write may send fewer bytes than remain in the buffer, including 0.
            n = chnl.write(bb);
        } finally {
            pooled.dispose();
        }

        if (n > len || n > cap) {
            Debug.error(this, "actualWrite", "Wrote " + n +
                        " bytes from a buffer containing " + len +
                        " (capacity " + cap + ")");
        }

        return n;
    }

    /**
     * @see com.dormelio.net.AbstractAsyncEndpoint#actualClose
     */
    protected boolean actualClose(AsyncIORequestImpl req) throws IOException
    {
        // Marking the endpoint disconnected first makes new beginRead and beginWrite calls fail.
        state.set(ST_DISCONNECTED);
        try {
            // If a shutdown throws, the finally still cancels the key and closes the channel
            // before the exception propagates.
            chnl.socket().shutdownInput();
            chnl.socket().shutdownOutput();
        } finally {
            ioState.unregister();
            chnl.close();
        }

        return true;
    }

    String getID()
    {
        return connectionID;
    }

    /**
     * Runs r on the AsyncIOManager worker pool.
     */
    public void run(Runnable r)
    {
        ioState.run(r);
    }
}
