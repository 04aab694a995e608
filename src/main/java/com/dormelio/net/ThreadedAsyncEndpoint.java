package com.dormelio.net;

import com.dormelio.util.Debug;
import com.dormelio.util.MTPriorityQueue;
import com.dormelio.util.QueuedProcessor;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;

/**
 * The ThreadedAsyncEndpoint class uses a QueuedProcessor to
 * implement an asynchronous Endpoint that does not use
 * any native code, i.e. it is portable to all Java platforms.
 */
public class ThreadedAsyncEndpoint extends AbstractAsyncEndpoint
{
	/**
	 * One instance serves both queues. Queued items are normally AsyncIORequestImpl; an Endpoint
	 * item is force-closed on the queue's thread instead.
	 */
	class QueueProcessor implements QueuedProcessor {
		public void discard(Object o) {
			AsyncIORequestImpl req = (AsyncIORequestImpl) o;

			req.dispose();
		}

		public void idle() {
		}

		public void process(Object o, Object context) {
			try {
				AsyncIORequestImpl req = (AsyncIORequestImpl) o;

				execute(req);

			} catch (ClassCastException ccx) {
				if (o instanceof Endpoint) {
					Endpoint ep = (Endpoint) o;

					ep.closeForce();
				}
			}
		}

		void execute(AsyncIORequestImpl req) {
			req.execute();
		}
	}

	QueueProcessor processor;
	Endpoint ep;
	InputStream istr;
	OutputStream ostr;
	MTPriorityQueue outputQueue;
	MTPriorityQueue inputQueue;
	boolean secure;

	/**
	 * Starts with no Endpoint. ep and the streams are set later by actualConnect or beginTunnel.
	 */
	ThreadedAsyncEndpoint() {
		processor = new QueueProcessor();
		outputQueue = new MTPriorityQueue("AsyncIO Output", processor);
		inputQueue = new MTPriorityQueue("AsyncIO Input", processor);
		secure = false;
	}

	ThreadedAsyncEndpoint(Endpoint ep) throws IOException {
		processor = new QueueProcessor();

		outputQueue = new MTPriorityQueue("AsyncIO Output", processor);
		inputQueue = new MTPriorityQueue("AsyncIO Input", processor);
		secure = false;
		this.ep = ep;

		istr = ep.getInputStream();
		ostr = ep.getOutputStream();

		// Wraps an endpoint that is already connected, as from an accept, so it starts in
		// ST_CONNECTED.
		state.set(ST_CONNECTED);
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#getInetAddress()
	 */
	public InetAddress getInetAddress() {
		return ep.getInetAddress();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#getPort()
	 */
	public int getPort() {
		return ep.getPort();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#getLocalAddress()
	 */
	public InetAddress getLocalAddress() {
		return ep.getLocalAddress();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#getLocalPort()
	 */
	public int getLocalPort() {
		return ep.getLocalPort();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#getLinger()
	 */
	public int getLinger() throws SocketException {
		return ep.getSoLinger();
	}

	/** 
	 * @see com.dormelio.net.AsyncEndpoint#setLinger(int)
	 */
	public void setLinger(int linger) throws SocketException {
		// A linger of zero or less turns SO_LINGER off.
		ep.setSoLinger(linger > 0, linger);
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#getTcpNoDelay()
	 */
	public boolean getTcpNoDelay() throws SocketException {
		return ep.getTcpNoDelay();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#setTcpNoDelay(boolean)
	 */
	public void setTcpNoDelay(boolean on) throws SocketException {
		ep.setTcpNoDelay(on);
	}

	/**
	 * In response to the call to setTimeout, apply the timeout to the
	 * underlying Endpoint.
	 */
	protected void setTimeoutHook() {
		// The timeout may be set before any Endpoint exists. actualRead sets the socket timeout
		// again on every read anyway.
		if (ep == null) return;
		try {
			ep.setSoTimeout(getTimeout());
		} catch (Throwable t) {
			Debug.exception(this, "setTimeoutHook", t, true);
		}
	}

	/**
	 * Determine if this AsyncEndpoint was created with a secure
	 * protocol.
	 * @return Boolean, true if this AsyncEndpoint will be using a secure
	 * protocol and false otherwise.
	 */
	public boolean isSecure() {
		return secure; 
	}

	/**
	 * @return the cipher of the secured endpoint, null if it is not secure.
	 */
	public String getCipher() {
		return EndpointSecurity.getCipher(ep);
	}

	/**
	 * @return whether the endpoint it wraps is full duplex.
	 */
	public boolean isFullDuplex() {
		return ep.isFullDuplex();
	}

	/**
	 * Begin connecting to the given address and port, recording them as
	 * the called address and port.
	 * @param addr InetAddress used to make connection.
	 * @param port Port target on server.
	 */
	public void beginConnect(InetAddress addr, int port, AsyncIOListener lst)
	{
		AsyncIORequestImpl req = null;

		// The called address is recorded even when the connect is rejected below.
		setCalled(addr, port);
		req = AsyncIORequestImpl.getConnectReq(this, addr, port, handler, lst);
		// compareAndSet admits a single connect out of ST_DISCONNECTED. The request is executed on
		// the caller's thread, not through a queue.
		if (!state.compareAndSet(ST_DISCONNECTED, ST_CONNECTING)) {
			req.fail(new ConnectException("AsyncEndpoint is not disconnected"));
		} else {
			req.execute();
		}
		req.dispose();
	}

	/**
	 * @see com.dormelio.net.AsyncTunnelImpl
	 */
	void beginTunnel(String host, 
					 int port, 
					 String proxy, 
					 int proxyPort, 
					 String method,
					 String options, 
					 AsyncIOListener lst) 
	{
		AsyncIORequestImpl req = null;

		req = AsyncIORequestImpl.getConnectReq(this, host, port, handler, lst);
		if (!state.compareAndSet(ST_DISCONNECTED, ST_CONNECTING)) {
			req.fail(new ConnectException("AsyncEndpoint is not disconnected"));
		} else {
			try {
				// The tunnel is built synchronously on the caller's thread. On failure the state
				// returns to ST_DISCONNECTED so another attempt can start.
				this.ep = EndpointCaller.tunnel
							(host, port, proxy, proxyPort, method, options);
				istr = ep.getInputStream();
				ostr = ep.getOutputStream();
				state.set(ST_CONNECTED);
				req.dispatch();
			} catch (IOException iox) {
				state.set(ST_DISCONNECTED);
				req.fail(iox);
			}
		}
		req.dispose();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#beginWrite(byte[], int, int,
	 *      com.dormelio.net.AsyncIOListener)
	 */
	public int beginWrite(byte[] buf, int off, int len, AsyncIOListener lst)
	throws IOException {
		AsyncIORequestImpl req = null;

		if (state.get() != ST_CONNECTED) {
			throw new ConnectException("AsyncEndpoint is not connected");
		}
		req = AsyncIORequestImpl.getWriteReq
					(this, buf, off, len, handler, lst);
		// Returns 0 at once; the write itself runs later on the output queue's thread.
		outputQueue.process(req);

		return 0;
	}

	protected int beginReadImpl(byte[] buf, int off, int len, 
								AsyncIOListener lst) 
	throws IOException 
	{
		AsyncIORequestImpl req = null;

		if (state.get() != ST_CONNECTED) {
			throw new ConnectException("AsyncEndpoint is not connected");
		}

		// The request carries the timeout that is current at the time it is queued.
		req = AsyncIORequestImpl.getReadReq(this, buf, off, len, 
						getTimeout(), handler, lst);
		inputQueue.process(req);

		return 0;
	}

	public void beginClose(AsyncIOListener lst) {
		AsyncIORequestImpl req = null;

		// Closing is only allowed from ST_CONNECTED. Any other state reports a failure through the
		// listener and leaves the state unchanged.
		if (!state.compareAndSet(ST_CONNECTED, ST_DISCONNECTING)) {
			req = AsyncIORequestImpl.getCloseReq(this, handler, lst);
			req.fail(new ConnectException("AsyncEndpoint is not connected"));
			req.dispose();
		} else {
			super.beginClose(lst);
		}
	}

	/**
	 * @see com.dormelio.net.AbstractAsyncEndpoint#actualWrite
	 */
	protected int actualWrite(AsyncIORequestImpl req, 
			byte[] buf, int off, int len)
	throws IOException {
		// OutputStream.write blocks until every byte is written, so the full len is reported.
		ostr.write(buf, off, len);
		
		return len;
	}
	
	/**
	 * @see com.dormelio.net.AbstractAsyncEndpoint#actualRead
	 */
	protected int actualRead(
			AsyncIORequestImpl req, byte[] buf, int off, int len)
	throws IOException {
		// The request timeout is an absolute deadline in milliseconds, and 0 or less means wait
		// forever. A past deadline becomes 1 rather than 0, because 0 would mean no timeout.
		// Example: a deadline 2000 ms ahead gives 2000; one 500 ms past gives 1.
		long deadline = req.getTimeout();
		int timeout = 0;

		if (deadline > 0) {
			timeout = (int) (deadline - System.currentTimeMillis());
			if (timeout < 0) timeout = 1;
		}
		ep.setSoTimeout(timeout);

		int n = istr.read(buf, off, len);
		// End of stream is raised as EOFException, so this method never returns -1.
		if (n < 0) {
			throw new EOFException();
		}
		return n;
	}
	
	/**
	 * @see com.dormelio.net.AbstractAsyncEndpoint#actualConnect
	 */
	protected boolean actualConnect(
			AsyncIORequestImpl req, InetAddress addr, int port)
	throws IOException {
		try {
			ep = EndpointCaller.direct(addr, port);
			istr = ep.getInputStream();
			ostr = ep.getOutputStream();
			state.set(ST_CONNECTED);

			return true;
		} catch (IOException iox) {
			// After a failed connect the fields are cleared and the state reset, so a new connect
			// is possible.
			ep = null;
			istr = null;
			ostr = null;
			state.set(ST_DISCONNECTED);
			throw iox;
		}
	}
	
	/**
	 * @see com.dormelio.net.AbstractAsyncEndpoint#actualClose
	 */
	protected boolean actualClose(AsyncIORequestImpl req)
	throws IOException {
		// The Endpoint is closed before the queues are disabled and stopped.
		ep.closeForce();
		
		ep = null;
		istr = null;
		ostr = null;
		outputQueue.setEnabled(false);
		inputQueue.setEnabled(false);
		outputQueue.process(ep);
		outputQueue.stop(true);
		inputQueue.stop(false);
		state.set(ST_DISCONNECTED);
		
		return true;
	}
}
