package com.dormelio.net.http;

import com.dormelio.net.AbstractAsyncEndpoint;
import com.dormelio.net.AsyncConnectionListener;
import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOListener;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.net.AsyncIORequestImpl;
import com.dormelio.net.NetDebug;
import com.dormelio.net.RequestQueue;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.util.Debug;
import com.dormelio.util.LightweightTimer;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Random;

/**
 * The server side of an HTTP tunnel on the asynchronous gateway: the twin
 * of {@link HttpSession}, driven by the processors of
 * {@link AsyncHttpServerConnection}.
 * <P>
 * An INIT request makes the session. A JOIN gets the session's challenge
 * at once and, once its key is checked, makes the session full duplex; with
 * no JOIN within PING_TIMEOUT the session goes half duplex. Then the
 * session's endpoint goes to the connection listener. A full duplex
 * endpoint moves its data straight through the connections that READ and
 * WRITE requests attach; a half duplex one keeps it in two buffers that
 * DATA requests fill and empty.
 */
public class AsyncHttpSession
{
	/** Data from the client: read by the user, brought by writeAttach. */
	private static final int IN = 0;
	/** Data to the client: written by the user, taken by readAttach. */
	private static final int OUT = 1;
	/** Added to a direction, names the copy between buffer and connection. */
	private static final int COPY = 2;

	/**
	 * Guarded by its own monitor. Holds every session from getInstance until close.
	 */
	private static HashMap sessions = new HashMap();
	/**
	 * A value below zero means the first ID has not been drawn yet.
	 */
	private static int nextID = -1;

	private int id;
	private AsyncConnectionListener connListener;
	private AsyncHttpSessionListener listener = null;
	private DiffieHellman auth = new DiffieHellman();
	private int mode = 0;   // 0=connecting, 1=half duplex, 2=full duplex, -2=closed
	private boolean challenged = false;
	private int joins = 0;
	private boolean expired = false;
	private LightweightTimer joinTimer = new LightweightTimer((byte) 1, new JoinTimer());
	private SessionEndpoint endpoint = null;
	private InetAddress remoteAddr;
	private int remotePort;
	private InetAddress localAddr;
	private int localPort;

	private AsyncHttpSession(int id, AsyncEndpoint ep, AsyncConnectionListener lst) {
		this.id = id;
		connListener = lst;
		remoteAddr = ep.getInetAddress();
		remotePort = ep.getPort();
		localAddr = ep.getLocalAddress();
		localPort = ep.getLocalPort();
		// Started at creation. When it fires, expire makes the session half duplex unless a JOIN
		// is under way.
		joinTimer.scheduleIn(HttpSession.PING_TIMEOUT);
	}

	/**
	 * Create a session for an INIT request and register it under a new ID.
	 *
	 * @param	ep		The endpoint the INIT request came on.
	 * @param	lst		Listener that gets the session's endpoint.
	 * @return	the new session.
	 */
	public static AsyncHttpSession getInstance(AsyncEndpoint ep, AsyncConnectionListener lst) {
		synchronized (sessions) {
			if (nextID < 0) {
				// The random start is masked to 29 bits, so it is 0 to 536870911 and far from
				// overflow.
				nextID = new Random().nextInt() & 0x1fffffff;
			}
			int id = nextID++;
			// After Integer.MAX_VALUE the increment wraps to a negative number. IDs then go on
			// from 1.
			if (nextID <= 0) {
				nextID = 1;
			}
			AsyncHttpSession session = new AsyncHttpSession(id, ep, lst);
			sessions.put(Integer.valueOf(id), session);
			return session;
		}
	}

	/**
	 * Find a session by its ID.
	 *
	 * @param	id		Session ID from a request.
	 * @return	the session, or null if there is none (or it is closed).
	 */
	public static AsyncHttpSession findInstance(int id) {
		synchronized (sessions) {
			return (AsyncHttpSession) sessions.get(Integer.valueOf(id));
		}
	}

	/**
	 * Returns the ID that the client's requests carry.
	 *
	 * @return session ID.
	 */
	public int getID() {
		return id;
	}

	/**
	 * Set the listener told of the challenge and of the mode. If either is
	 * known already, the listener is told at once.
	 *
	 * @param	l		The listener, or null.
	 */
	public void setSessionListener(AsyncHttpSessionListener l) {
		boolean dh;
		int m;

		// Values are copied under the lock and the listener is called outside it, so listener code
		// never runs with the session's monitor held.
		synchronized (this) {
			listener = l;
			dh = challenged;
			m = mode;
		}
		if (l != null && dh) {
			l.setDHResponse(getChallenge());
			// Only half duplex (1) and full duplex (2) are reported. Connecting (0) and closed
			// (-2) are not.
			if (m > 0) {
				l.setMode(m);
			}
		}
	}

	/**
	 * Set the client's challenge, which prepares the keys of its requests.
	 *
	 * @param	response	The client's challenge.
	 */
	public void setResponse(String response) {
		// auth is only used under its own monitor, separate from the session's.
		synchronized (auth) {
			auth.setResponse(response);
		}
	}

	private String getChallenge() {
		synchronized (auth) {
			return auth.getChallenge();
		}
	}

	/**
	 * A JOIN has come for this session: hand out the challenge if that was
	 * not done yet.
	 */
	public void receivedJoin() {
		AsyncHttpSessionListener l;

		synchronized (this) {
			// Every JOIN counted here must end in joinFailed or authenticate. Otherwise joins
			// stays above 0 and expiry never makes the session half duplex.
			joins++;
			if (challenged) {
				return;
			}
			challenged = true;
			l = listener;
		}
		if (l != null) {
			l.setDHResponse(getChallenge());
		}
	}

	/**
	 * A JOIN failed before its key could be checked.
	 *
	 * @param	iox		The failure.
	 */
	public void joinFailed(IOException iox) {
		if (NetDebug.HTTP.show()) {
			Debug.message(this, "joinFailed", "JOIN of session " + id + " failed: " + iox);
		}
		joinEnded();
	}

	// Once the last JOIN has failed after PING_TIMEOUT, go half duplex.
	private void joinEnded() {
		boolean half;

		synchronized (this) {
			joins--;
			// Half duplex only once the timer has fired and no JOIN is still pending.
			half = joins == 0 && expired;
		}
		if (half) {
			setMode(1);
		}
	}

	// PING_TIMEOUT has passed: go half duplex unless a JOIN is under way.
	private void expire() {
		synchronized (this) {
			// Set even when a JOIN is pending, so the last joinEnded can switch to half duplex.
			expired = true;
			if (joins > 0) {
				return;
			}
		}
		setMode(1);
	}

	/**
	 * Check the key of a request against its path. A good JOIN key makes a
	 * session that is still setting up full duplex; a JOIN that comes after
	 * the mode is set fails.
	 *
	 * @param	request		The request.
	 * @param	key			The key that came with it.
	 * @return	true if the request is accepted.
	 */
	public boolean authenticate(NetHttpRequest request, byte[] key) {
		boolean ok;

		synchronized (auth) {
			ok = auth.checkKey(key, request.getPath());
		}
		// Requests other than JOIN only get the key result and never change the mode.
		if (request.getRequest() != NetHttpRequest.REQ_JOIN) {
			return ok;
		}
		if (!ok) {
			Debug.error(this, "authenticate", "Authentication failed - key mismatch.");
			joinEnded();
			return false;
		}
		// A good JOIN that comes after the mode is settled gets false here, so it fails.
		return setMode(2);
	}

	// Settle the mode and hand the endpoint out; false if it was settled.
	private boolean setMode(int m) {
		AsyncHttpSessionListener l;
		SessionEndpoint ep;
		boolean dh;

		synchronized (this) {
			// Only the first setMode wins. A closed session (-2) never gets an endpoint.
			if (mode != 0) {
				return false;
			}
			mode = m;
			ep = m == 2 ? new SessionEndpoint() : new HDSessionEndpoint();
			endpoint = ep;
			l = listener;
			// If no JOIN handed out the challenge, it is given here, so the listener always gets
			// setDHResponse before setMode.
			dh = !challenged;
			challenged = true;
		}
		joinTimer.cancel();
		if (NetDebug.HTTP.show()) {
			Debug.message(this, "setMode", "Session " + id + " is " +
				(m == 2 ? "full" : "half") + " duplex");
		}
		if (l != null) {
			if (dh) {
				l.setDHResponse(getChallenge());
			}
			l.setMode(m);
		}
		// Reached once per session at most, so the connection listener gets exactly one endpoint.
		connListener.asyncAccept(ep);
		return true;
	}

	/**
	 * Attach a connection that carries data to the client: up to n bytes
	 * are sent on it, then it is detached.
	 *
	 * @param	c		The connection, answering a READ or DATA request.
	 * @param	n		Number of bytes its response carries.
	 */
	public void readAttach(AsyncHttpServerConnection c, int n) {
		SessionEndpoint ep = getEndpoint();

		if (ep == null) {
			// While connecting or once closed there is no endpoint, so the connection is closed
			// instead of attached.
			c.close();
		} else {
			ep.attach(OUT, c, n);
		}
	}

	/**
	 * Attach a connection that carries data from the client: n bytes are
	 * taken from it, then it is detached.
	 *
	 * @param	c		The connection, reading a WRITE or DATA request body.
	 * @param	n		Number of bytes in the body.
	 */
	public void writeAttach(AsyncHttpServerConnection c, int n) {
		SessionEndpoint ep = getEndpoint();

		if (ep == null) {
			c.close();
		} else {
			ep.attach(IN, c, n);
		}
	}

	/**
	 * Returns the number of bytes waiting for the client in half duplex.
	 *
	 * @return bytes in the output buffer, 0 in full duplex.
	 */
	public int bytesAvailable() {
		SessionEndpoint ep = getEndpoint();

		if (ep instanceof HDSessionEndpoint) {
			return ((HDSessionEndpoint) ep).outBuf.nBytesReadable();
		}
		return 0;
	}

	private synchronized SessionEndpoint getEndpoint() {
		// The endpoint is kept after close but hidden, because mode is then -2.
		return mode > 0 ? endpoint : null;
	}

	/**
	 * Close the session: it is removed from the lookup list, attached
	 * connections are closed and its endpoint's waiting requests fail.
	 * A session may be closed more than once.
	 */
	public void close() {
		SessionEndpoint ep;

		synchronized (this) {
			// A second close returns here, so close may be called more than once.
			if (mode == -2) {
				return;
			}
			mode = -2;
			ep = endpoint;
		}
		joinTimer.cancel();
		// The sessions monitor is taken only after this monitor is released.
		synchronized (sessions) {
			sessions.remove(Integer.valueOf(id));
		}
		if (NetDebug.HTTP.show()) {
			Debug.message(this, "close", "Session " + id + " closed");
		}
		if (ep != null) {
			// shutdown runs outside the session lock, since it closes connections and completes
			// requests.
			ep.shutdown();
		}
	}

	/** Runs out PING_TIMEOUT. */
	private class JoinTimer implements Runnable {
		public void run() {
			expire();
		}
	}

	/**
	 * The endpoint of a full duplex session. Reads take the body of the
	 * WRITE request attached, writes go into the response of the READ
	 * request attached; a request waits while no connection is attached.
	 * <P>
	 * Each direction keeps a queue of user requests. Only one thread at a
	 * time serves a queue; a thread that finds it being served asks the
	 * server to look again.
	 */
	class SessionEndpoint extends AbstractAsyncEndpoint {
		protected Object lock = new Object();
		protected AsyncHttpSessionClosure closure = new AsyncHttpSessionClosure(this);
		protected RequestQueue[] queue = { new RequestQueue(), new RequestQueue() };
		/** Per activity: 0 idle, 1 running, 2 running and asked again. */
		protected int[] run = new int[4];
		/**
		 * Indexed by IN and OUT. left is the number of bytes still to move on the attached
		 * connection. run, busy, finished, got and failure also have slots for COPY+IN and
		 * COPY+OUT, which only the half duplex endpoint uses.
		 */
		protected AsyncHttpServerConnection[] conn = new AsyncHttpServerConnection[2];
		protected AsyncEndpoint[] ep = new AsyncEndpoint[2];
		protected int[] left = new int[2];
		/** Per activity: an I/O on a connection is under way, has finished, its result. */
		protected boolean[] busy = new boolean[4];
		protected boolean[] finished = new boolean[4];
		protected int[] got = new int[4];
		protected IOException[] failure = new IOException[4];
		private int savedTimeout = 0;
		private int linger = -1;
		private boolean noDelay = false;

		SessionEndpoint() {
			// The session makes this endpoint already connected, so it starts in that state.
			state.set(ST_CONNECTED);
		}

		public InetAddress getInetAddress() {
			return remoteAddr;
		}

		public int getPort() {
			return remotePort;
		}

		public InetAddress getLocalAddress() {
			return localAddr;
		}

		public int getLocalPort() {
			return localPort;
		}

		/**
		 * Linger and no-delay are only stored. No socket lies under this endpoint.
		 */
		public int getLinger() {
			return linger;
		}

		public void setLinger(int linger) {
			this.linger = linger;
		}

		public boolean getTcpNoDelay() {
			return noDelay;
		}

		public void setTcpNoDelay(boolean on) {
			noDelay = on;
		}

		/**
		 * A session endpoint is connected by its session: this fails.
		 */
		public void beginConnect(InetAddress addr, int port, AsyncIOListener lst) {
			// actualConnect always throws, so this request can only fail.
			AsyncIORequestImpl req = AsyncIORequestImpl.getConnectReq(this, addr, port, handler, lst);

			req.execute();
			req.dispose();
		}

		protected boolean actualConnect(AsyncIORequestImpl req, InetAddress addr, int port)
		throws IOException {
			throw new ConnectException("AsyncEndpoint is not disconnected");
		}

		/**
		 * @see com.dormelio.net.AsyncEndpoint#beginWrite
		 */
		public int beginWrite(byte[] buf, int off, int len, AsyncIOListener lst)
		throws IOException {
			rangeCheck(buf.length, off, len);
			return begin(OUT, AsyncIORequestImpl.getWriteReq(this, buf, off, len, handler, lst));
		}

		protected int beginReadImpl(byte[] buf, int off, int len, AsyncIOListener lst)
		throws IOException {
			return begin(IN, AsyncIORequestImpl.getReadReq(this, buf, off, len,
				getTimeout(), handler, lst));
		}

		// Queue a request; if the queue was empty and idle, try it at once.
		private int begin(int dir, AsyncIORequestImpl req) throws IOException {
			int n;

			synchronized (lock) {
				// add returns true when the queue was empty.
				boolean first = queue[dir].add(req);

				// Another thread is serving this queue. Setting 2 makes it loop once more and find
				// this request. The 0 returned means the request is pending.
				if (run[dir] != 0) {
					run[dir] = 2;
					return 0;
				}
				// Earlier requests are still waiting, so this one waits behind them.
				if (!first) {
					return 0;
				}
				run[dir] = 1;
			}
			// The head request is tried at once on the caller's thread, outside the lock.
			try {
				if (dir == IN) {
					n = actualRead(req, req.getBuffer(), req.getOffset(), req.getLength());
				} else {
					n = actualWrite(req, req.getBuffer(), req.getOffset(), req.getLength());
				}
			} catch (IOException iox) {
				// The failed request leaves the queue. The session is closed unless it was a
				// timeout, and the error goes to the caller.
				queue[dir].remove();
				req.dispose();
				failed(iox);
				release(dir);
				throw iox;
			}
			// A positive count means the request finished here with no callback. On 0 it stays at
			// the head for serve to finish.
			if (n > 0) {
				queue[dir].remove();
				req.dispose();
			}
			// Runs serve again if a kick came while this thread held the queue.
			release(dir);
			return n;
		}

		// Run an activity unless it runs already, in which case it runs again.
		void kick(int a) {
			synchronized (lock) {
				if (run[a] != 0) {
					run[a] = 2;
					return;
				}
				run[a] = 1;
			}
			work(a);
			release(a);
		}

		private void release(int a) {
			while (true) {
				synchronized (lock) {
					// A kick turns 1 into 2 while work runs, so the loop goes round again and no
					// kick is lost.
					if (run[a] != 2) {
						run[a] = 0;
						return;
					}
					run[a] = 1;
				}
				work(a);
			}
		}

		void work(int a) {
			serve(a);
		}

		// Complete the requests of a queue until one must wait.
		private void serve(int dir) {
			AsyncIORequestImpl req;

			while ((req = (AsyncIORequestImpl) queue[dir].getHead()) != null) {
				boolean took = false;
				IOException iox = null;
				int n = 0;

				synchronized (lock) {
					if (busy[dir]) {
						// A connection I/O is still out for the head request. readDone or
						// writeDone will kick again when it ends, unless the endpoint was shut
						// down meanwhile.
						if (!finished[dir] && state.get() == ST_CONNECTED) {
							return;
						}
						took = true;
						busy[dir] = false;
						if (finished[dir]) {
							finished[dir] = false;
							n = got[dir];
							iox = failure[dir];
							failure[dir] = null;
						} else {
							// Shut down with the I/O still out: the request fails as if at end of
							// stream (IN) or on a closed socket (OUT).
							iox = closed(dir);
						}
					}
				}
				if (took) {
					if (iox == null) {
						moved(dir, n);
						req.complete(n);
					} else {
						req.fail(iox);
					}
				} else if (!req.execute()) {
					// The head request must wait, for example because no connection is attached
					// yet.
					return;
				}
				queue[dir].remove();
				try {
					req.finishRequest();
				} catch (IOException x) {
					// A failure in finishRequest closes the session unless it is a timeout.
					failed(x);
				}
				req.dispose();
			}
		}

		protected int actualRead(AsyncIORequestImpl req, byte[] buf, int off, int len)
		throws IOException {
			return transfer(IN, buf, off, len);
		}

		protected int actualWrite(AsyncIORequestImpl req, byte[] buf, int off, int len)
		throws IOException {
			return transfer(OUT, buf, off, len);
		}

		// Start I/O on the attached connection: bytes done at once, or 0.
		private int transfer(int dir, byte[] buf, int off, int len) throws IOException {
			AsyncEndpoint e;
			int n;

			synchronized (lock) {
				if (state.get() != ST_CONNECTED) {
					throw closed(dir);
				}
				e = ep[dir];
				if (e == null) {
					return 0;
				}
				// Clipped to the bytes left on the connection, so a body or response is never
				// overrun. With 100 left and len 4096, only 100 bytes are moved.
				len = Math.min(len, left[dir]);
				// busy is set before the I/O starts, so a callback that comes before beginRead or
				// beginWrite returns is kept by store and not dropped.
				busy[dir] = true;
			}
			try {
				if (dir == IN) {
					n = e.beginRead(buf, off, len, closure);
				} else {
					n = e.beginWrite(buf, off, len, closure);
				}
			} catch (IOException iox) {
				synchronized (lock) {
					busy[dir] = false;
				}
				throw iox;
			}
			// A positive count means the I/O finished at once and no result will be stored. On 0,
			// busy stays set until store records the result.
			if (n > 0) {
				synchronized (lock) {
					busy[dir] = false;
				}
				moved(dir, n);
			}
			return n;
		}

		private IOException closed(int dir) {
			return dir == IN ? new EOFException() : new SocketException("Connection closed.");
		}

		// A request failed on a connection: the session is lost, unless it
		// was a read timing out.
		void failed(IOException iox) {
			// InterruptedIOException includes SocketTimeoutException, so a timed-out read keeps
			// the session open.
			if (!(iox instanceof InterruptedIOException)) {
				AsyncHttpSession.this.close();
			}
		}

		/**
		 * A read on the attached connection has finished.
		 */
		void readDone(AsyncIORequest ioReq) {
			if (store(IN, ioReq)) {
				kick(IN);
			}
		}

		/**
		 * A write on the attached connection has finished.
		 */
		void writeDone(AsyncIORequest ioReq) {
			if (store(OUT, ioReq)) {
				kick(OUT);
			}
		}

		// Keep the result of a connection I/O; false if nobody waits for it.
		protected boolean store(int a, AsyncIORequest ioReq) {
			int n = 0;
			IOException iox = null;

			try {
				// The result is fetched outside the lock.
				n = ioReq.finishRequest();
			} catch (IOException x) {
				iox = x;
			}
			synchronized (lock) {
				// No I/O is marked as out, so the result is not needed and no kick follows.
				if (!busy[a]) {
					return false;
				}
				finished[a] = true;
				got[a] = n;
				failure[a] = iox;
			}
			return true;
		}

		void attach(int dir, AsyncHttpServerConnection c, int n) {
			AsyncEndpoint e = c.getEndpoint();
			boolean open;

			synchronized (lock) {
				open = state.get() == ST_CONNECTED;
				if (open) {
					// Only one connection may be attached per direction at a time.
					if (conn[dir] != null) {
						throw new IllegalStateException("attach when already attached.");
					}
					conn[dir] = c;
					ep[dir] = e;
					left[dir] = n;
				}
			}
			if (!open) {
				c.close();
				return;
			}
			if (NetDebug.HTTP.show()) {
				Debug.message(AsyncHttpSession.this, dir == IN ? "writeAttach" : "readAttach",
					"attaching " + c + " for " + n + " bytes");
			}
			attached(dir, e);
		}

		// A connection is attached: use the endpoint's timeout on the one we
		// read from, and serve the waiting requests.
		void attached(int dir, AsyncEndpoint e) {
			if (dir == IN) {
				// The connection takes this endpoint's read timeout while attached. Its own
				// timeout is restored in detached.
				savedTimeout = e.getTimeout();
				e.setTimeout(getTimeout());
			}
			kick(dir);
		}

		protected void setTimeoutHook() {
			AsyncEndpoint e;

			synchronized (lock) {
				e = ep[IN];
			}
			if (e != null) {
				e.setTimeout(getTimeout());
			}
		}

		// Count bytes moved on a connection; detach it once all are done.
		protected void moved(int dir, int n) {
			synchronized (lock) {
				left[dir] -= n;
				// left only reaches 0 after the last byte, since transfers are clipped to it.
				if (left[dir] > 0) {
					return;
				}
			}
			detach(dir);
		}

		protected void detach(int dir) {
			AsyncHttpServerConnection c;
			AsyncEndpoint e;

			synchronized (lock) {
				c = conn[dir];
				e = ep[dir];
				conn[dir] = null;
				ep[dir] = null;
			}
			// Null means the connection was already detached or taken by shutdown.
			if (c == null) {
				return;
			}
			// The connection's own timeout is restored before it is handed back.
			detached(dir, e);
			if (NetDebug.HTTP.show()) {
				Debug.message(AsyncHttpSession.this, "detach", "Detaching " + c);
			}
			c.detach();
		}

		void detached(int dir, AsyncEndpoint e) {
			if (dir == IN) {
				e.setTimeout(savedTimeout);
			}
		}

		// The session is closed: close the attached connections and let the
		// waiting requests fail.
		void shutdown() {
			AsyncHttpServerConnection[] cs;

			synchronized (lock) {
				// The state changes first under the lock, so transfer and serve see the closed
				// state. The kicks below then fail every waiting request.
				state.set(ST_DISCONNECTED);
				cs = new AsyncHttpServerConnection[] { conn[IN], conn[OUT] };
				conn[IN] = conn[OUT] = null;
				ep[IN] = ep[OUT] = null;
			}
			for (int i = 0; i < cs.length; i++) {
				if (cs[i] != null) {
					cs[i].close();
				}
			}
			kick(IN);
			kick(OUT);
		}

		protected boolean actualClose(AsyncIORequestImpl req) throws IOException {
			// Closing the endpoint closes the whole session.
			AsyncHttpSession.this.close();
			return true;
		}
	}

	/**
	 * The endpoint of a half duplex session. The user reads from and writes
	 * to two buffers; the body of a DATA request is copied into the input
	 * buffer, and its response takes what the output buffer holds. The
	 * buffers' hooks and a timer for read timeouts keep things going.
	 */
	class HDSessionEndpoint extends SessionEndpoint {
		CircularBuffer inBuf = new CircularBuffer(HttpSession.BUFFER_SIZE);
		CircularBuffer outBuf = new CircularBuffer(HttpSession.BUFFER_SIZE);
		private LightweightTimer timer = new LightweightTimer((byte) 1,
			new AsyncHttpSessionTimeoutCheck(this));
		/**
		 * Each copy buffer is 1/16 of the session buffer; a BUFFER_SIZE of 65536, for example,
		 * would give 4096 bytes.
		 */
		private byte[] inCopy = new byte[HttpSession.BUFFER_SIZE / 16];
		private byte[] outCopy = new byte[HttpSession.BUFFER_SIZE / 16];
		/**
		 * inCopy[inPos..inEnd) holds body bytes read but not yet in inBuf. outCopy[0..outEnd)
		 * holds bytes taken from outBuf but not yet sent.
		 */
		private int inPos = 0;
		private int inEnd = 0;
		private int outEnd = 0;

		HDSessionEndpoint() {
			inBuf.setExceptionMode(1);
			// Hooks wired so that data in inBuf resumes user reads, room in inBuf resumes copyIn,
			// data in outBuf resumes copyOutData, and room in outBuf resumes user writes.
			inBuf.setBlockedReadHook(new AsyncHttpSessionResumeReadHook(this));
			inBuf.setBlockedWriteHook(new AsyncHttpSessionResumeCopyInHook(this));
			outBuf.setExceptionMode(2);
			outBuf.setBlockedReadHook(new AsyncHttpSessionCopyOutHook(this));
			outBuf.setBlockedWriteHook(new AsyncHttpSessionResumeWriteHook(this));
		}

		public boolean isFullDuplex() {
			return false;
		}

		/** Data has come for a waiting read. */
		void resumeRead() {
			kick(IN);
		}

		/** Room has come for a waiting write. */
		void resumeWrite() {
			kick(OUT);
		}

		/** Data has come for the response being sent. */
		void copyOut() {
			kick(COPY + OUT);
		}

		/** Room has come for the request body being taken. */
		void resumeCopyIn() {
			kick(COPY + IN);
		}

		/** A waiting read may have timed out. */
		void checkTimeout() {
			// Running the read queue again makes actualRead check the deadline again.
			kick(IN);
		}

		void work(int a) {
			if (a == COPY + IN) {
				copyIn();
			} else if (a == COPY + OUT) {
				copyOutData();
			} else {
				super.work(a);
			}
		}

		protected int actualRead(AsyncIORequestImpl req, byte[] buf, int off, int len)
		throws IOException {
			int n = inBuf.read(buf, off, len);

			if (n < 0) {
				throw new EOFException();
			}
			// The request's timeout is an absolute time in milliseconds, and 0 means none. With a
			// deadline of 10500 and a current time of 10000, the check runs again in 500 ms.
			if (n == 0 && req.getTimeout() > 0) {
				long wait = req.getTimeout() - System.currentTimeMillis();

				if (wait <= 0) {
					// SocketTimeoutException is an InterruptedIOException, so the session stays
					// open.
					throw new SocketTimeoutException("Read timed out");
				}
				timer.scheduleIn(wait);
			}
			return n;
		}

		protected int actualWrite(AsyncIORequestImpl req, byte[] buf, int off, int len)
		throws IOException {
			return outBuf.write(buf, off, len);
		}

		// Failures of the user's requests come from the buffers.
		void failed(IOException iox) {
		}

		void readDone(AsyncIORequest ioReq) {
			// Connection results for copies use the COPY slots, so they never mix with the user
			// queues' slots.
			if (store(COPY + IN, ioReq)) {
				kick(COPY + IN);
			}
		}

		void writeDone(AsyncIORequest ioReq) {
			if (store(COPY + OUT, ioReq)) {
				kick(COPY + OUT);
			}
		}

		void attached(int dir, AsyncEndpoint e) {
			// Attaching starts the copy. The timeout is not moved, because user reads wait on
			// inBuf, not on the connection.
			kick(COPY + dir);
		}

		protected void setTimeoutHook() {
		}

		void detached(int dir, AsyncEndpoint e) {
		}

		// Whether the connection I/O of a copy is still under way.
		private boolean waiting(int a) {
			synchronized (lock) {
				return busy[a] && !finished[a];
			}
		}

		// Whether the connection I/O of a copy has ended; its result is then
		// in got and failure.
		private boolean ended(int a) {
			synchronized (lock) {
				if (!busy[a] || !finished[a]) {
					return false;
				}
				busy[a] = false;
				finished[a] = false;
				return true;
			}
		}

		private void setBusy(int a, boolean on) {
			synchronized (lock) {
				busy[a] = on;
			}
		}

		// Take the request body from the connection into the input buffer.
		private void copyIn() {
			int a = COPY + IN;

			try {
				while (true) {
					AsyncEndpoint e;
					int n;

					synchronized (lock) {
						e = ep[IN];
					}
					if (e == null || waiting(a)) {
						return;
					}
					if (ended(a)) {
						if (failure[a] != null) {
							throw failure[a];
						}
						// The finished read's bytes are in inCopy[0..got).
						inPos = 0;
						inEnd = got[a];
						// left counts bytes taken from the connection, not bytes put into inBuf.
						left[IN] -= got[a];
					}
					if (inPos < inEnd) {
						// inBuf may take only part of the data. The rest waits until the
						// blocked-write hook calls resumeCopyIn.
						inPos += inBuf.write(inCopy, inPos, inEnd - inPos);
						if (inPos < inEnd) {
							return;
						}
					}
					// Detached only once every body byte has been moved into inBuf.
					if (left[IN] == 0) {
						detach(IN);
						return;
					}
					// Set before beginRead for the same reason as in transfer.
					setBusy(a, true);
					n = e.beginRead(inCopy, 0, Math.min(left[IN], inCopy.length), closure);
					// 0 means the read is pending. readDone will kick this copy again.
					if (n == 0) {
						return;
					}
					setBusy(a, false);
					inPos = 0;
					inEnd = n;
					left[IN] -= n;
				}
			} catch (IOException iox) {
				inBuf.post(iox);
				AsyncHttpSession.this.close();
			}
		}

		// Send what the output buffer holds in the response.
		private void copyOutData() {
			int a = COPY + OUT;

			try {
				while (true) {
					AsyncEndpoint e;

					synchronized (lock) {
						e = ep[OUT];
					}
					if (e == null || waiting(a)) {
						return;
					}
					if (ended(a)) {
						if (failure[a] != null) {
							throw failure[a];
						}
						left[OUT] -= got[a];
						outEnd = 0;
					}
					// Detached once the response has carried exactly the bytes it announced.
					if (left[OUT] == 0) {
						detach(OUT);
						return;
					}
					if (outEnd == 0) {
						// Never more than left, so the response length stays exact.
						outEnd = outBuf.read(outCopy, 0, Math.min(left[OUT], outCopy.length));
						if (outEnd < 0) {
							// A negative count means outBuf has ended. outEnd is reset so no stale
							// bytes are sent later.
							outEnd = 0;
							throw new EOFException();
						}
						if (outEnd == 0) {
							return;
						}
					}
					setBusy(a, true);
					// false means the write is pending. writeDone will kick this copy again.
					if (!e.beginWriteFully(outCopy, 0, outEnd, closure)) {
						return;
					}
					setBusy(a, false);
					left[OUT] -= outEnd;
					outEnd = 0;
				}
			} catch (IOException iox) {
				outBuf.post(iox);
				AsyncHttpSession.this.close();
			}
		}

		void shutdown() {
			// The buffers are closed before the parent's kicks run the user queues one more time.
			timer.cancel();
			inBuf.close();
			outBuf.close();
			super.shutdown();
		}
	}
}
