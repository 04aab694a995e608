/*
 * Pooled request record for one asynchronous connect, close, read or write. The static factories
 * take an instance from the pool and fill it under its lock; `execute` then runs the matching
 * `AsyncIOHandler` call, and `dispatch` reports the result to the listener callback that matches
 * the request kind. An `IOException`, whether raised in `execute` or passed to `fail`, is stored,
 * and `finishRequest` throws it back to the listener. The buffer position fields track progress,
 * and `lock` guards changes to them and to the stored exception.
 */
package com.dormelio.net;

import com.dormelio.util.Debug;
import com.dormelio.util.ObjectPool;
import com.dormelio.util.PooledObject;

import java.io.IOException;
import java.net.InetAddress;

/**
 * This class represents an asynchronous I/O request as it progresses through
 * the system.
 *
 * @see AsyncIORequest
 */
public class AsyncIORequestImpl
	extends PooledObject
	implements RequestQueue.Queueable, AsyncIORequest
{
	private static final boolean				REQUEST_HISTORY = false;

	/**
	 * The upper bits of `kind` give the request class and the low bits the operation, so
	 * READ_REQUEST is 0x21, and 0x21 & 0x70 gives 0x20, the IO class.
	 */
	private static final byte					CLASS_MASK = (byte)0x70;
	private static final byte					CONNECTION_CLASS = (byte)0x10;
	private static final byte					IO_CLASS = (byte)0x20;
	public static final byte					CONNECT_REQUEST = CONNECTION_CLASS | 1;
	public static final byte					CLOSE_REQUEST = CONNECTION_CLASS | 2;
	public static final byte					READ_REQUEST = IO_CLASS | 1;
	public static final byte					WRITE_REQUEST = IO_CLASS | 2;

	private static final int					HIST_INIT = 0;
	private static final int					HIST_SET = 1;
	private static final int					HIST_ADJUST = 2;
	public static final int						HIST_READ = 3;
	public static final int						HIST_WRITE = 4;
	private static final int					HIST_FINISH = 5;

	static ObjectPool							pool = ObjectPool.getInstance(AsyncIORequestImpl.class);

	protected long								seq;
	protected Object							lock = new Object();
	protected AsyncEndpoint						owner = null;
	protected AsyncIOHandler					handler = null;
	protected String							host = null;
	protected InetAddress						addr = null;
	protected int								port = 0;
	protected byte[]							buffer = null;
	protected volatile int						offset = 0;
	protected volatile int						length = 0;
	protected volatile int						cursor = 0;
	protected volatile int						remaining = 0;
	protected AsyncIOListener					listener = null;
	protected byte								kind = 0;
	protected IOException						iox = null;
	protected int								nBytes = 0;
	/**
	 * Absolute time in milliseconds, not a duration; `setup` resets it to 0, and only a read with
	 * a positive timeout sets it.
	 */
	protected long								deadline = -1;
	protected boolean							entireBuffer = false;
	protected HistoryEntry[]					historyBuf = new HistoryEntry[16];
	protected int								historyLen = 0;

	protected void setup(AsyncEndpoint o, AsyncIOHandler h, AsyncIOListener lst)
	{
		owner = o;
		handler = h;
		listener = lst;
		iox = null;
		nBytes = 0;
		deadline = 0;
		entireBuffer = false;
	}

	/**
	 * The cursor starts at the offset and the remaining count at the full length; the two transfer
	 * setters move them from there.
	 */
	protected void initIO(byte[] buf, int off, int len)
	{
		buffer = buf;
		offset = off;
		length = len;
		cursor = offset;
		remaining = length;
	}

	/**
	 * Dropping these references keeps an idle pooled instance from holding on to the caller's
	 * buffer, listener or last exception.
	 */
	public void poCleanup()
	{
		owner = null;
		host = null;
		buffer = null;
		listener = null;
		iox = null;
	}

	public AsyncEndpoint getOwner()
	{
		return owner;
	}

	public byte[] getBuffer()
	{
		return buffer;
	}

	public int getOffset()
	{
		return offset;
	}

	public int getLength()
	{
		return length;
	}

	public long getTimeout()
	{
		return deadline;
	}

	public int getRemaining()
	{
		return remaining;
	}

	public int getCursor()
	{
		return cursor;
	}

	public boolean isIORequest()
	{
		return (kind & CLASS_MASK) == IO_CLASS;
	}

	public boolean isConnectionRequest()
	{
		return (kind & CLASS_MASK) == CONNECTION_CLASS;
	}

	public boolean isConnectRequest()
	{
		return kind == CONNECT_REQUEST;
	}

	public boolean isCloseRequest()
	{
		return kind == CLOSE_REQUEST;
	}

	public boolean isReadRequest()
	{
		return kind == READ_REQUEST;
	}

	public boolean isWriteRequest()
	{
		return kind == WRITE_REQUEST;
	}

	public int finishRequest() throws IOException
	{
		return finishRequest(0L);
	}

	/**
	 * Rethrows the stored exception on every call; otherwise returns `nBytes`, which is the last
	 * absolute count or the sum of adjustments.
	 */
	public int finishRequest(long uid) throws IOException
	{
		if (iox != null)
		{
			throw iox;
		}

		return nBytes;
	}

	/**
	 * Reuses the `poNext` link inherited from `PooledObject`, so the queue needs no link field of
	 * its own.
	 */
	public void setNext(RequestQueue.Queueable q)
	{
		poNext = (AsyncIORequestImpl)q;
	}

	public RequestQueue.Queueable getNext()
	{
		return (AsyncIORequestImpl)poNext;
	}

	void setTransferEntireBuffer(boolean all)
	{
		synchronized(lock)
		{
			entireBuffer = all;
		}
	}

	public boolean getTransferEntireBuffer()
	{
		return entireBuffer;
	}

	/**
	 * Returns false for a request that already holds an exception; otherwise it clears the
	 * deadline.
	 */
	boolean setReady()
	{
		boolean			cont = true;

		synchronized(lock)
		{
			// a failed request is not ready; otherwise clear the deadline
			if (iox != null)
			{
				cont = false;
			}
			else
			{
				deadline = 0;
			}
		}

		return cont;
	}

	/**
	 * Perform the notifications on the listener.
	 */
	public void dispatch()
	{
		// With no listener the result is not reported, but `finishRequest` can still return it.
		if (listener == null)
		{
			return;
		}

		try
		{
			switch (kind)
			{
				case	WRITE_REQUEST:
					listener.writeComplete(this);
					break;
				case	READ_REQUEST:
					listener.readComplete(this);
					break;
				case	CONNECT_REQUEST:
					listener.connectComplete(this);
					break;
				case	CLOSE_REQUEST:
					listener.closeComplete(this);
					break;
			}
		}
		catch (Throwable t)
		{
			// A listener failure is logged and not rethrown, so `execute` and `complete` still
			// return normally.
			Debug.exception(this, "dispatch", t, true);
		}
	}

	/**
	 * Returns true only when the request finished, with data moved or an exception stored. In that
	 * case the listener has already been called.
	 */
	public boolean execute()
	{
		boolean		done = false;
		int			n = 0;

		try
		{
			switch (kind)
			{
			case WRITE_REQUEST:
								n = handler.actualWrite(this, buffer, cursor, remaining);
								setBytesTransferred(n);
								// A transfer of zero bytes leaves the request not done, and no
								// callback is made.
								done = n > 0;
								break;
			case READ_REQUEST:
								n = handler.actualRead(this, buffer, cursor, remaining);
								setBytesTransferred(n);
								done = n > 0;
								break;
			case	CONNECT_REQUEST:
								// The host name takes precedence over the address. A failed lookup
								// throws an `IOException`, which is caught below and fails the
								// request.
								done = handler.actualConnect(this, (host != null) ? InetAddress.getByName(host) : addr, port);
								break;
			case	CLOSE_REQUEST:
								done = handler.actualClose(this);
								break;
			}
		}
		catch (IOException x)
		{
			synchronized(lock)
			{
				// Marking the request done makes the failure reach the listener through
				// `dispatch`.
				iox = x;
				done = true;
			}
		}

		if (done)
		{
			dispatch();
		}

		return done;
	}

	/**
	 * Adds to the progress rather than replacing it. With length 100 and entireBuffer set,
	 * adjusting by 60 leaves 40 and returns false; a further 40 leaves 0 and returns true. Without
	 * entireBuffer, any adjustment returns true.
	 */
	public boolean adjustBytesTransferred(int n, long uid)
	{
		boolean		done;

		synchronized (lock)
		{
			if (n > remaining)
			{
				throw new RuntimeException("Transfer " + n + " bytes on a request with only " +
					remaining + " left: " + this);
			}

			nBytes += n;
			cursor += n;
			remaining -= n;
			done = remaining == 0 || !entireBuffer;
		}

		return done;
	}

	/**
	 * Here `n` is the total counted from the start of the region, so it replaces the progress.
	 * With offset 10, length 100 and n 30, the cursor becomes 40, remaining becomes 70 and nBytes
	 * becomes 30.
	 */
	public void setBytesTransferred(int n)
	{
		synchronized (lock)
		{
			if (n > remaining)
			{
				throw new RuntimeException("Transfer " + n + " bytes on a request with only " +
					remaining + " left: " + this);
			}

			cursor = offset + n;
			remaining = length - n;
			nBytes = n;
		}
	}

	/**
	 * Sets the final count and notifies the listener; this path does not go through `execute`.
	 */
	public void complete(int n)
	{
		setBytesTransferred(n);

		dispatch();
	}

	/**
	 * Stores the exception under the lock so that `finishRequest`, called inside the listener's
	 * callback, throws it.
	 */
	public void fail(IOException iox)
	{
		synchronized(lock)
		{
			this.iox = iox;
		}

		dispatch();
	}

	public long getRequestId()
	{
		return seq;
	}

	public void addHistory(int op, long uid, int off, int len, int val)
	{
	}

	/**
	 * A read with sequence 7 on a 512-byte buffer, 100 bytes done, renders as
	 * "[READ:7(byte[512],0:100,512:412) = 100" after the class name.
	 */
	public String toString()
	{
		StringBuffer		buf = new StringBuffer();

		buf.append(getClass().getName());

		switch (kind)
		{
		case CONNECT_REQUEST:	buf.append("[CONNECT] = ");
								break;
		case CLOSE_REQUEST:		buf.append("[CLOSE] = ");
								break;
		case READ_REQUEST:
		case WRITE_REQUEST:		if (kind == READ_REQUEST)
								{
									buf.append("[READ:");
								}
								else
								{
									buf.append("[WRITE:");
								}

								buf.append(seq);
								buf.append("(byte[");
								buf.append(buffer.length);
								buf.append("],");
								buf.append(offset);
								buf.append(":");
								buf.append(cursor);
								buf.append(",");
								buf.append(length);
								buf.append(":");
								buf.append(remaining);
								buf.append(") = ");
								break;
		default:				buf.append("[*UNKNOWN*]");
								break;
		}

		if (iox != null)
		{
			buf.append(iox);
		}
		else
		{
			buf.append(nBytes);
		}

		if (historyLen > 0)
		{
			buf.append("\n  [\n");

			for (int i = 0; i < historyLen; i ++)
			{
				buf.append("    ");
				buf.append(historyBuf[i]);
				buf.append("\n");
			}

			buf.append("  ]");
		}

		return buf.toString();
	}

	/**
	 * The overload without a timeout passes 0, so the request gets no deadline.
	 */
	public static AsyncIORequestImpl getReadReq(AsyncEndpoint owner, byte[] buf, int off, int len,
		AsyncIOHandler handler, AsyncIOListener lst)
	{
		return getReadReq(owner, buf, off, len, 0, handler, lst);
	}

	public static AsyncIORequestImpl getReadReq(AsyncEndpoint owner, byte[] buf, int off, int len,
		int timeout, AsyncIOHandler handler, AsyncIOListener lst)
	{
		AsyncIORequestImpl	req = (AsyncIORequestImpl)pool.alloc();

		// Filling the fields under the request's own lock makes them visible to threads that later
		// lock it in `setReady` or the transfer setters.
		synchronized (req.lock)
		{
			req.setup(owner, handler, lst);
			req.initIO(buf, off, len);
			req.kind = READ_REQUEST;

			if (timeout > 0)
			{
				// A timeout of 2000 taken at time T gives a deadline of T + 2000.
				req.deadline = System.currentTimeMillis() + timeout;
			}
		}

		return req;
	}

	public static AsyncIORequestImpl getWriteReq(AsyncEndpoint owner, byte[] buf, int off, int len,
		AsyncIOHandler handler, AsyncIOListener lst)
	{
		AsyncIORequestImpl	req = (AsyncIORequestImpl)pool.alloc();

		synchronized (req.lock)
		{
			req.setup(owner, handler, lst);
			req.initIO(buf, off, len);
			req.kind = WRITE_REQUEST;
		}

		return req;
	}

	/**
	 * Leaves `host` untouched, and `execute` prefers `host` over `addr`, so this variant depends
	 * on `host` being null.
	 */
	public static AsyncIORequestImpl getConnectReq(AsyncEndpoint owner, InetAddress addr, int port, AsyncIOHandler handler, AsyncIOListener lst)
	{
		AsyncIORequestImpl	req = (AsyncIORequestImpl)pool.alloc();

		synchronized (req.lock)
		{
			req.setup(owner, handler, lst);
			req.addr = addr;
			req.port = port;
			req.kind = CONNECT_REQUEST;
		}

		return req;
	}

	public static AsyncIORequestImpl getConnectReq(AsyncEndpoint owner, String host,
		int port, AsyncIOHandler handler, AsyncIOListener lst)
	{
		AsyncIORequestImpl	req = (AsyncIORequestImpl)pool.alloc();

		synchronized (req.lock)
		{
			req.setup(owner, handler, lst);
			req.host = host;
			req.port = port;
			req.kind = CONNECT_REQUEST;
		}

		return req;
	}

	/**
	 * Carries no buffer, so the position fields keep whatever values they last held.
	 */
	public static AsyncIORequestImpl getCloseReq(AsyncEndpoint owner, AsyncIOHandler handler, AsyncIOListener lst)
	{
		AsyncIORequestImpl	req = (AsyncIORequestImpl)pool.alloc();

		synchronized (req.lock)
		{
	    	req.setup(owner, handler, lst);
			req.kind = CLOSE_REQUEST;
		}

		return req;
	}

	private static class HistoryEntry
	{
		private String			thread;
		private long			uid;
		private int				op;
		private int				delta;
		private int				cursorBefore;
		private int				cursorAfter;
		private int				remainingBefore;
		private int				remainingAfter;
		private int				nBytesBefore;
		private int				nBytesAfter;

		public HistoryEntry()
		{
		}

		public void init(int cursor, int remaining)
		{
			op = HIST_INIT;
			cursorBefore = cursor;
			remainingBefore = remaining;
			thread = Thread.currentThread().getName();
		}

		public void before(int op, long id, int n, int cursor, int remaining, int nBytes)
		{
			this.op = op;
			uid = id;
			thread = Thread.currentThread().getName();
			delta = n;
			cursorBefore = cursor;
			remainingBefore = remaining;
			nBytesBefore = nBytes;
		}

		public void after(int cursor, int remaining, int nBytes)
		{
			cursorAfter = cursor;
			remainingAfter = remaining;
			nBytesAfter = nBytes;
		}

		public void clear()
		{
			thread = null;
		}

		/**
		 * Renders as op<thread/uid:details>. A set entry might read
		 * "set<main/0:30:10->40:100->70:0->30>", giving the delta followed by the cursor,
		 * remaining and byte-count transitions.
		 */
		public String toString()
		{
			StringBuffer			buf = new StringBuffer();

			buf.append(getOp());
			buf.append("<");
			buf.append(thread);
			buf.append('/');
			buf.append(uid);
			buf.append(':');

			if (op == HIST_INIT)
			{
				buf.append(cursorBefore);
				buf.append(':');
				buf.append(remainingBefore);
			}
			else if (op == HIST_SET || op == HIST_ADJUST)
			{
				buf.append(delta);
				buf.append(':');
				buf.append(cursorBefore);
				buf.append("->");
				buf.append(cursorAfter);
				buf.append(":");
				buf.append(remainingBefore);
				buf.append("->");
				buf.append(remainingAfter);
				buf.append(":");
				buf.append(nBytesBefore);
				buf.append("->");
				buf.append(nBytesAfter);
			}
			else if (op == HIST_FINISH)
			{
				buf.append(delta);
			}
			else
			{
				buf.append(cursorBefore);
				buf.append(",");
				buf.append(remainingBefore);
				buf.append("=");
				buf.append(delta);
			}

			buf.append(">");

			return buf.toString();
		}

		private String getOp()
		{
			switch (op)
			{
				case	HIST_INIT:		return "init";
				case	HIST_SET:		return "set";
				case	HIST_ADJUST:	return "adjust";
				case	HIST_FINISH:	return "finish";
				case	HIST_READ:		return "read";
				case	HIST_WRITE:		return "write";
			}

			return "UNKNOWN=" + op;
		}
	}
}
