package com.dormelio.net;

import com.dormelio.util.AtomicInt;
import com.dormelio.util.Debug;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * A generalized utility class for implementing the {@link com.dormelio.net.AsyncEndpoint AsyncEndpoint} interface. Specific
 * implementations of <code>AsyncEndpoint</code> may subclass this to implement specific types of connections.
 * <code>AbstractAsyncEndpoint</code> stores connection state, and implements I/O pushback and complete I/O.
 *
 */
public abstract class AbstractAsyncEndpoint implements AsyncEndpoint {

    // Connection states
    protected static final int
            ST_DISCONNECTED = 0,
            ST_CONNECTING = 1,
            ST_FINISHING_CONNECTION = 2,
            ST_CONNECTED = 3,
            ST_DISCONNECTING = 4;

    /**
     * Only ST_CONNECTED counts as connected. Connecting, finishing and disconnecting all make
     * isConnected return false.
     */
    protected AtomicInt state = AtomicInt.getInstance(ST_DISCONNECTED);
    private int timeout = 0;
    private String epid = null;
    private String calledName = null;
    private int calledPort = -1;

    protected AsyncIOHandler handler = null;

    private CompleteIO complete = new CompleteIO();

    private class CompleteIO extends AsyncIOAdapter
    {
        private AsyncIORequestImpl rReq;
        private AsyncIORequestImpl wReq;

        private Object lock = new Object();

        public boolean read(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException
        {
            // A zero-length request returns true at once. It takes no slot, creates no request and
            // never calls the listener.
            if (len == 0)
            {
                // Short circuit for 0-length I/O.
                return true;
            }

            AsyncIORequestImpl r;
            int n = 0;
            boolean done;

            synchronized (lock)
            {
                // Only one complete read may be in flight per endpoint. A second one is rejected
                // until the first finishes or fails. Reads and writes use separate slots, so one
                // of each can run at once.
                if (rReq != null)
                {
                    throw new IllegalStateException("Begin complete read while one is already in progress!");
                }

                rReq = AsyncIORequestImpl.getReadReq(AbstractAsyncEndpoint.this, buf, off, len, null, lst);
                rReq.setTransferEntireBuffer(true);
                r = rReq;
                done = false;
            }

            try
            {
                // Keep issuing reads while beginRead returns bytes at once. A return of zero or
                // less means the read is pending, and its bytes will arrive through readComplete,
                // since this object is the listener.
                do
                {
                    int subOff = r.getCursor();
                    int subLen = r.getRemaining();
                    n = beginRead(r.getBuffer(), subOff, subLen, this);
                    r.addHistory(AsyncIORequestImpl.HIST_READ, 0, subOff, subLen, n);

                    if (n > 0)
                    {
                        done = r.adjustBytesTransferred(n, 0);
                    }
                } while (!done && (n > 0));
            }
            catch (IOException iox)
            {
                // A synchronous failure goes back to the caller as an exception and the listener
                // is not told. The slot is freed first so a later complete read is not rejected.
                synchronized (lock)
                {
                    rReq = null;
                }
                r.dispose();
                throw iox;
            }

            // When the whole range was filled synchronously, the listener is never called. The
            // caller learns of completion only from the true return. When false is returned, rReq
            // stays set and the request stays alive for readComplete to finish.
            if (done)
            {
                synchronized (lock)
                {
                    rReq = null;
                }

                r.dispose();
            }
            return done;
        }

        public boolean write(byte[] buf, int off, int len, AsyncIOListener lst) throws IOException
        {
            if (len == 0)
            {
                // Short circuit for 0-length I/O.
                return true;
            }

            AsyncIORequestImpl w;
            int n = 0;
            boolean done;

            // Same single-slot rule as read, using wReq.
            synchronized (lock)
            {
                if (wReq != null)
                {
                    throw new IllegalStateException("Begin complete write while one is already in progress!");
                }

                wReq = AsyncIORequestImpl.getWriteReq(AbstractAsyncEndpoint.this, buf, off, len, null, lst);
                wReq.setTransferEntireBuffer(true);
                w = wReq;
                done = false;
            }

            try
            {
                do
                {
                    int subOff = w.getCursor();
                    int subLen = w.getRemaining();
                    n = beginWrite(w.getBuffer(), subOff, subLen, this);
                    w.addHistory(AsyncIORequestImpl.HIST_WRITE, 0, subOff, subLen, n);

                    if (n > 0)
                    {
                        done = w.adjustBytesTransferred(n, 0);
                    }
                } while (!done && (n > 0));
            }
            catch (IOException iox)
            {
                synchronized (lock)
                {
                    wReq = null;
                }
                w.dispose();
                throw iox;
            }

            if (done)
            {
                synchronized (lock)
                {
                    wReq = null;
                }

                w.dispose();
            }
            return done;
        }

        @Override
        public void readComplete(AsyncIORequest req)
        {
            boolean done = false;
            long id = ((AsyncIORequestImpl) req).getRequestId();

            AsyncIORequestImpl r;

            synchronized (lock)
            {
                r = rReq;
            }

            // A mismatch is only logged. Processing continues against the stored request r.
            if ((r.getBuffer() != req.getBuffer()) || (r.getCursor() != req.getOffset()) || (r.getRemaining() != req.getLength()))
            {
                Debug.error(this, "readComplete", "Completed read state does not match issuing request: \n  Received " + req + "\n  against " + r);
            }

            try
            {
                // The first chunk comes from the asynchronous completion, so it is credited under
                // that completion's request ID.
                int n = ((AsyncIORequestImpl) req).finishRequest(id);
                do
                {
                    try
                    {
                        // A RuntimeException here is logged with the completed request and then
                        // propagates. The IOException handler below does not catch it, so rReq is
                        // not cleared on this path.
                        done = r.adjustBytesTransferred(n, id);
                    }
                    catch (RuntimeException rtx)
                    {
                        Debug.error(this, "readComplete", "Exception while processing request: " + req + "\n  " + rtx.getMessage());
                        throw rtx;
                    }

                    if (!done)
                    {
                        int subOff = r.getCursor();
                        int subLen = r.getRemaining();
                        n = beginRead(r.getBuffer(), subOff, subLen, this);

                        // Now, null the request ID for anything after the first call to beginRead().
                        id = 0;
                        // Chunks after the first come back synchronously from beginRead, so they
                        // are recorded and credited under ID 0 rather than the completion's ID.
                        r.addHistory(AsyncIORequestImpl.HIST_READ, id, subOff, subLen, n);
                    }
                } while (!done && (n > 0));
            }
            catch (IOException iox)
            {
                // There is no caller to throw to on the completion path, so the failure is
                // delivered to the listener through fail.
                synchronized (lock)
                {
                    rReq = null;
                }
                r.fail(iox);
                r.dispose();
                return;
            }

            if (done)
            {
                // rReq is cleared before dispatch, so the slot is already free when the listener
                // runs and can start another complete read.
                synchronized (lock)
                {
                    rReq = null;
                }

                r.dispatch();
                r.dispose();
            }
        }

        @Override
        public void writeComplete(AsyncIORequest req)
        {
            boolean done = false;
            long id = ((AsyncIORequestImpl) req).getRequestId();


            AsyncIORequestImpl w;

            synchronized (lock)
            {
                w = wReq;
            }

            // Mirrors readComplete: the first chunk is credited under the completion's ID, later
            // synchronous chunks under ID 0, and failures are reported through fail.
            if ((w.getBuffer() != req.getBuffer()) || (w.getCursor() != req.getOffset()) || (w.getRemaining() != req.getLength()))
            {
                Debug.error(this, "writeComplete", "Completed write state does not match issuing request: \n  Received " + req + "\n  against " + w);
            }

            try
            {
                int n = ((AsyncIORequestImpl) req).finishRequest(id);
                do
                {
                    try
                    {
                        done = w.adjustBytesTransferred(n, id);
                    }
                    catch (RuntimeException rtx)
                    {
                        Debug.error(this, "writeComplete", "Exception while processing request: " + req + "\n  " + rtx.getMessage());
                        throw rtx;
                    }

                    if (!done)
                    {
                        int subOff = w.getCursor();
                        int subLen = w.getRemaining();
                        n = beginWrite(w.getBuffer(), subOff, subLen, this);

                        // Now, null the request ID for anything after the first call to beginWrite().
                        id = 0;
                        w.addHistory(AsyncIORequestImpl.HIST_WRITE, id, subOff, subLen, n);
                    }
                } while (!done && (n > 0));
            }
            catch (IOException iox)
            {
                synchronized (lock)
                {
                    wReq = null;
                }
                w.fail(iox);
                w.dispose();
                return;
            }

            if (done)
            {
                synchronized (lock)
                {
                    wReq = null;
                }

                w.dispatch();
                w.dispose();
            }
        }
    }

    /**
     * Sets up the I/O handler which delegates to the abstract
     * <code>actual*</code> methods of this endpoint. <code>AbstractAsyncEndpoint</code>
     * also uses it for purposes like implementing async close.
     */
    protected AbstractAsyncEndpoint()
    {
        // Routes the actual* calls made by request objects back to this endpoint's abstract
        // methods. beginClose passes this handler to the close request.
        handler = new AsyncIOHandler() {
            @Override
            public boolean actualConnect(AsyncIORequestImpl req, InetAddress addr, int port) throws IOException
            {
                return AbstractAsyncEndpoint.this.actualConnect(req, addr, port);
            }

            @Override
            public boolean actualClose(AsyncIORequestImpl req) throws IOException
            {
                return AbstractAsyncEndpoint.this.actualClose(req);
            }

            @Override
            public int actualRead(AsyncIORequestImpl req, byte[] buf, int off, int len) throws IOException
            {
                return AbstractAsyncEndpoint.this.actualRead(req, buf, off, len);
            }

            @Override
            public int actualWrite(AsyncIORequestImpl req, byte[] buf, int off, int len) throws IOException
            {
                return AbstractAsyncEndpoint.this.actualWrite(req, buf, off, len);
            }
        };
    }

    // Abstract implementation of common AsyncEndpoint interface methods

    @Override
    public abstract InetAddress getInetAddress();

    @Override
    public abstract int getPort();

    @Override
    public abstract InetAddress getLocalAddress();

    @Override
    public abstract int getLocalPort();

    // Methods to be overridden by subclasses to provide
    // information on endpoint characteristics

    /**
     * Our default implementation of the AsyncEndpoint interface. This
     * implementation returns {@code true} only if we are connected.
     */
    @Override
    public boolean isConnected()
    {
        return state.get() == ST_CONNECTED;
    }

    /**
     * Our default implementation of the AsyncEndpoint interface. This
     * implementation simply returns {@code false}. Typically, this is
     * an overridden method in a subclass implementation.
     */
    @Override
    public boolean isSecure()
    {
        return false;
    }

    /**
     * Our default implementation of the AsyncEndpoint interface. This
     * implementation simply returns {@code true}. Typically, this is
     * an overridden method in a subclass implementation.
     */
    @Override
    public boolean isFullDuplex()
    {
        return true;
    }

    /**
     * Our default implementation of the AsyncEndpoint interface. This
     * implementation simply returns {@code direct}. Typically, this is
     * an overridden method in a subclass implementation.
     */
    @Override
    public String getTunnelingMethod()
    {
        return "direct";
    }

    /**
     * Our default implementation of the AsyncEndpoint interface. This
     * implementation simply returns {@code null}. Secure subclasses may
     * override this to provide a cipher name.
     */
    @Override
    public String getCipher()
    {
        return null;
    }

    /**
     * Our default implementation of the AsyncEndpoint interface. This
     * implementation simply resolves the {@code address} parameter then
     * passes in control to our abstract asynchronous connect method
     * below. {@link #beginConnect(InetAddress,int,AsyncIOListener)}
     *
     * @param address {@inheritDoc}
     * @param port {@inheritDoc}
     * @param lst {@inheritDoc}
     *
     * @throws UnknownHostException {@inheritDoc}
     */
    @Override
    public void beginConnect(String address, int port, AsyncIOListener lst) throws UnknownHostException
    {
        // The called name is recorded before resolving. It is kept even if getByName throws, and
        // setCalled(InetAddress, int) will not overwrite it.
        setCalled(address, port);

        beginConnect(InetAddress.getByName(address), port, lst);
    }

    /**
     * {@inheritDoc}
     *
     * This method is implemented in all endpoint derivatives as a
     * way to connect straight from IP address and port.
     *
     * @param address {@inheritDoc}
     * @param port {@inheritDoc}
     * @param lst {@inheritDoc}
     */
    @Override
    public abstract void beginConnect(InetAddress address, int port, AsyncIOListener lst);

    /**
     * Begins an asynchronous write. This method needs to be
     * implemented in subclasses.
     *
     * @param buffer {@inheritDoc}
     * @param off {@inheritDoc}
     * @param len {@inheritDoc}
     * @param lst {@inheritDoc}
     *
     * @return {@inheritDoc}
     *
     * @throws IOException {@inheritDoc}
     */
    @Override
    public abstract int beginWrite(byte[] buffer, int off, int len, AsyncIOListener lst) throws IOException;

    /**
     * Our default implementation of the AsyncEndpoint interface. This
     * implementation checks for buffered data first, and, then,
     * renders control to the internal abstract implementation of
     * beginRead(). 
     * {@link #beginReadImpl(byte[],int, int, AsyncIOListener)}
     *
     * @param buffer {@inheritDoc}
     * @param off {@inheritDoc}
     * @param len {@inheritDoc}
     * @param lst {@inheritDoc}
     *
     * @return {@inheritDoc}
     *
     * @throws IOException {@inheritDoc}
     */
    @Override
    public final int beginRead(byte[] buffer, int off, int len, AsyncIOListener lst) throws IOException
    {
        rangeCheck(buffer.length, off, len);
        synchronized (pushbackLock)
        {
            // Pushed-back bytes are always served before the connection is read.
            if (pushback != null)
            {
                int nBytes = reread(buffer, off, len);
                // When pushback supplies any bytes, the count is returned directly. beginReadImpl
                // is not called and lst is not handed on for this call. The read may return fewer
                // bytes than len even if the connection has more.
                if (nBytes > 0)
                {
                    return nBytes;
                }
            }
        }

        // Reached when nothing is pushed back, or when reread yields 0, such as for len 0.
        return beginReadImpl(buffer, off, len, lst);
    }

    /**
     * {@inheritDoc}
     *
     * This implementation uses an internal {@link CompleteIO} object to run
     * a reliable read until it has filled the assigned buffer.
     *
     * @param buffer {@inheritDoc}
     * @param lst {@inheritDoc}
     *
     * @return {@inheritDoc}
     *
     * @throws IOException {@inheritDoc}
     */
    @Override
    public boolean beginReadFully(byte[] buffer, AsyncIOListener lst) throws IOException
    {
        // No range check is needed here: the whole buffer is always in range. An empty buffer
        // returns true at once.
        return complete.read(buffer, 0, buffer.length, lst);
    }

    /**
     * {@inheritDoc}
     *
     * This implementation uses an internal {@link CompleteIO} object to run
     * a reliable read until it has filled the assigned buffer.
     *
     * @param buffer {@inheritDoc}
     * @param off {@inheritDoc}
     * @param len {@inheritDoc}
     * @param lst {@inheritDoc}
     *
     * @return {@inheritDoc}
     *
     * @throws IOException {@inheritDoc}
     */
    @Override
    public boolean beginReadFully(byte[] buffer, int off, int len, AsyncIOListener lst) throws IOException
    {
        rangeCheck(buffer.length, off, len);
        return complete.read(buffer, off, len, lst);
    }

    /**
     * {@inheritDoc}
     *
     * This implementation uses an internal {@link CompleteIO} object to run
     * a reliable write until it has sent the contents of the assigned buffer.
     *
     * @param buffer {@inheritDoc}
     * @param lst {@inheritDoc}
     *
     * @return {@inheritDoc}
     *
     * @throws IOException {@inheritDoc}
     */
    @Override
    public boolean beginWriteFully(byte[] buffer, AsyncIOListener lst) throws IOException
    {
        return complete.write(buffer, 0, buffer.length, lst);
    }

    /**
     * {@inheritDoc}
     *
     * This implementation uses an internal {@link CompleteIO} object to run
     * a reliable write until it has sent the contents of the assigned buffer.
     *
     * @param buffer {@inheritDoc}
     * @param off {@inheritDoc}
     * @param len {@inheritDoc}
     * @param lst {@inheritDoc}
     *
     * @return {@inheritDoc}
     *
     * @throws IOException {@inheritDoc}
     */
    @Override
    public boolean beginWriteFully(byte[] buffer, int off, int len, AsyncIOListener lst) throws IOException
    {
        rangeCheck(buffer.length, off, len);
        return complete.write(buffer, off, len, lst);
    }

    /**
     * This method is invoked by
     * {@link #beginRead(byte[],int,int,AsyncIOListener)} after it has
     * exhausted any data which may be pushed back onto the connection.
     * Subclasses can override this with their actual read
     * implementation.
     *
     * @param buffer {@inheritDoc}
     * @param off {@inheritDoc}
     * @param len {@inheritDoc}
     * @param lst {@inheritDoc}
     *
     * @return {@inheritDoc}
     *
     * @throws IOException {@inheritDoc}
     */
    protected abstract int beginReadImpl(byte[] buffer, int off, int len, AsyncIOListener lst) throws IOException;

    /**
     * Our default implementation of the AsyncEndpoint interface. This
     * implementation pushes unused data which had been read from the
     * connection back so that it can be re-read later, before reading more data
     * from the connection.
     *
     * @param buffer {@inheritDoc}
     * @param off {@inheritDoc}
     * @param len {@inheritDoc}
     */
    @Override
    public void unread(byte[] buffer, int off, int len)
    {
        rangeCheck(buffer.length, off, len);
        synchronized (pushbackLock)
        {
            // Pushback entries form a stack, so the most recent unread is read first. Unreading
            // "AB" and then "CD" makes the next reads return "CD" before "AB".
            Pushback push = new Pushback(buffer, off, len);
            push.next = pushback;
            pushback = push;
        }
    }

    /**
     * Our default implementation of the AsyncEndpoint interface. This
     * implementation runs a close request on a separate daemon thread,
     * which passes control to our abstract method to actually
     * realize closing the socket.
     * {@link #actualClose(AsyncIORequestImpl)}
     *
     * @param lst {@inheritDoc}
     */
    @Override
    public void beginClose(AsyncIOListener lst)
    {
        // Closing runs on its own daemon thread, so the caller does not block, and a pending close
        // does not keep the JVM from exiting.
        AsyncCloser closer = new AsyncCloser(this, AsyncIORequestImpl.getCloseReq(this, handler, lst));
        closer.start();
    }

    /**
     * Our default implementation of the AsyncEndpoint interface.
     * Returns the stored timeout value.
     */
    @Override
    public int getTimeout()
    {
        return timeout;
    }

    /**
     * Our default implementation of the AsyncEndpoint interface.
     * Stores the timeout value and then calls {@link #setTimeoutHook()}.
     *
     * @param timeout {@inheritDoc}
     */
    @Override
    public void setTimeout(int timeout)
    {
        // The value is stored before the hook runs, so an override can read it through getTimeout.
        this.timeout = timeout;
        setTimeoutHook();
    }

    /**
     * This method is invoked by {@link #setTimeout(int)} after it's set the
     * timeout value. Subclasses can override this to tune their
     * implementation.
     */
    protected void setTimeoutHook()
    {
    }

    /**
     * Our default implementation of the AsyncEndpoint interface. This
     * implementation is an abstract method which needs to be defined
     * by subclasses based on their actual connections.
     *
     * @return {@inheritDoc}
     *
     * @throws SocketException {@inheritDoc}
     */
    @Override
    public abstract int getLinger() throws SocketException;

    /**
     * Our default implementation of the AsyncEndpoint interface. This
     * implementation is an abstract method which needs to be defined
     * by subclasses based on their actual connections.
     *
     * @param linger {@inheritDoc}
     *
     * @throws SocketException {@inheritDoc}
     */
    @Override
    public abstract void setLinger(int linger) throws SocketException;

    /**
     * Connection-specific implementation of the {@code actualRead()} method.
     * This method needs to be implemented in subclasses.
     *
     * @param req {@inheritDoc}
     * @param buf {@inheritDoc}
     * @param off {@inheritDoc}
     * @param len {@inheritDoc}
     *
     * @return {@inheritDoc}
     *
     * @throws IOException {@inheritDoc}
     */
    abstract protected int actualRead(AsyncIORequestImpl req, byte[] buf, int off, int len) throws IOException;

    /**
     * Connection-specific implementation of the {@code actualWrite()} method.
     * This method needs to be implemented in subclasses.
     *
     * @param req {@inheritDoc}
     * @param buf {@inheritDoc}
     * @param off {@inheritDoc}
     * @param len {@inheritDoc}
     *
     * @return {@inheritDoc}
     *
     * @throws IOException {@inheritDoc}
     */
    abstract protected int actualWrite(AsyncIORequestImpl req, byte[] buf, int off, int len) throws IOException;

    /**
     * Connection-specific implementation of the {@code actualConnect()} method.
     * This method needs to be implemented in subclasses.
     *
     * @param req {@inheritDoc}
     * @param address {@inheritDoc}
     * @param port {@inheritDoc}
     *
     * @return {@inheritDoc}
     *
     * @throws IOException {@inheritDoc}
     */
    abstract protected boolean actualConnect(AsyncIORequestImpl req, InetAddress address, int port) throws IOException;

    // Instance-specific methods

    /**
     * Stores the name and port for an actual connection. This saves the name and
     * port as called on the client. This is logically different from the raw
     * socket name and port, which may differ when something sits between this
     * client and the actual endpoint.
     *
     * @param calledName
     * @param calledPort
     */
    protected void setCalled(String calledName, int calledPort)
    {
        this.calledName = calledName;
        this.calledPort = calledPort;
    }

    protected void setCalled(InetAddress address, int port)
    {
        // The first recorded name wins. A name given as a string is not replaced by its resolved
        // form.
        if (this.calledName != null)
        {
            return;
        }

        // InetAddress.toString gives "hostname/literal". The hostname part is empty when none is
        // known, and in that case the literal after the slash is used.
        String addr = address.toString();
        int slash = addr.indexOf('/');

        if (slash < 0)
        {
            this.calledName = addr;
        }
        else
        {
            String name = addr.substring(0, slash);
            String ip = addr.substring(slash + 1);

            // Only use "hostname/..." if a hostname is present. Otherwise use the
            // IP number (after the '/')
            if (name.length() > 0)
            {
                this.calledName = name;
            }
            else
            {
                this.calledName = ip;
            }
        }

        this.calledPort = port;
    }

    @Override
    public String getCalledName()
    {
        return calledName;
    }

    @Override
    public int getCalledPort()
    {
        return calledPort;
    }

    abstract protected boolean actualClose(AsyncIORequestImpl req) throws IOException;

    // Support classes and interfaces

    private static class AsyncCloser extends Thread
    {
        AsyncIORequestImpl req;
        private final AbstractAsyncEndpoint endpoint;

        public AsyncCloser(AbstractAsyncEndpoint endpoint, AsyncIORequestImpl req)
        {
            // epid stays null until toString has run while connected, so the thread name reflects
            // that.
            super("AsyncCloser-" + endpoint.epid);
            this.endpoint = endpoint;
            this.req = req;
            setDaemon(true);
        }

        @Override
        public void run()
        {
            req.execute();
        }
    }

    private static class Pushback
    {
        Pushback next;
        byte[] buffer;
        int offset;
        int length;

        public Pushback(byte[] buf, int off, int len)
        {
            // The bytes are copied, so the caller may reuse its buffer after unread returns.
            buffer = new byte[len];
            offset = 0;
            length = len;

            System.arraycopy(buf, off, buffer, offset, len);
        }

        public boolean isEmpty()
        {
            return length == 0;
        }

        public int read(byte[] buf, int off, int len)
        {
            // At most the remaining bytes of this entry. The offset advances so a partly read
            // entry resumes where it stopped.
            int n = Math.min(len, length);
            System.arraycopy(buffer, offset, buf, off, n);
            offset += n;
            length -= n;
            return n;
        }
    }

    private Object pushbackLock = new Object();
    /**
     * Guarded by pushbackLock for all changes. It is null when nothing is pushed back.
     */
    private volatile Pushback pushback = null;

    /**
     * Drains entries in stack order until len bytes are copied or the stack is empty. Emptied
     * entries are popped, including zero-length ones from unread(…, 0). beginRead calls this while
     * already holding pushbackLock; Java monitors are reentrant.
     */
    int reread(byte[] buf, int off, int len)
    {
        int nRead = 0;

        synchronized (pushbackLock)
        {
            while (len > 0 && pushback != null)
            {
                int n = pushback.read(buf, off, len);
                nRead += n;
                off += n;
                len -= n;

                if (pushback.isEmpty())
                {
                    pushback = pushback.next;
                }
            }
        }

        return nRead;
    }

    /**
     * Override of toString. Identifies the connection via local/remote addresses and ports.
     * Attempts to produce a friendly name derived from local and remote addresses.
     *
     * @return clear text name for this object
     */
    @Override
    public String toString()
    {
        // The id is cached only once connected. An unconnected endpoint gets an identity-hash name
        // each time, so the addresses can still appear after connecting.
        if (epid != null)
        {
            return epid;
        }
        if (!isConnected())
        {
            // We can not get the InetAddress or port values from unconnected AsyncEndpoints:
            return "AsyncEndpoint(" + System.identityHashCode(this) + ")";
        }

        // Make sure we find out everything about the endpoint...
        epid = "AsyncEndpoint(" + getLocalAddress() + ":" + getLocalPort() + "/" + getInetAddress() + ":" + getPort() + ")";
        return epid;
    }

    /**
     * Verify that the given offset and length correctly address the given buffer. The offset plus length
     * must be <= the buffer length. An exception is thrown if the offset
     * or length are negative, or the final buffer byte addressable is greater than the buffer length.
     *
     * @param size   buffer size
     * @param off    offset into the buffer
     * @param len    range length (off + len must not exceed the buffer size)
     *
     * @exception   ArrayIndexOutOfBoundsException
     */
    protected void rangeCheck(final int size, final int off, final int len)
    {
        // Sign-bit check: if any of off, len, off + len or size - (off + len) is negative, the OR
        // is negative. off + len covers int overflow, e.g. off = Integer.MAX_VALUE, len = 1 wraps
        // to a negative sum. size - (off + len) covers running past the end, e.g. size 10, off 4,
        // len 7 gives -1.
        if ((off | len | (off + len) | (size - (off + len))) < 0)
        {
            throw new ArrayIndexOutOfBoundsException("Offset " + off + ", length " + len + ", size " + size);
        }
    }
}
