package com.dormelio.net.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.SocketTimeoutException;

/**
 * A bounded ring of bytes between a writer and a reader. By default a read
 * waits for data (up to the read timeout) and a write waits for room.
 * A user that must not block sets hooks instead: then a read that finds
 * no data returns 0, a write that finds no room returns what it wrote,
 * and the hook is called once data or room has come.
 * <P>
 * A failure posted on the buffer is thrown by the side the exception mode
 * names. Once closed, the buffered data can still be read, then reads
 * return -1; writes fail.
 */
public class CircularBuffer
{
	/**
	 * Told when there is something to read after a read found the buffer
	 * empty.
	 */
	public interface BlockedReadHook
	{
		/**
		 * Data, the end of the data or a failure can now be read.
		 */
		public void readAvailable();
	}

	/**
	 * Told when there is room after a write found the buffer full.
	 */
	public interface BlockedWriteHook
	{
		/**
		 * Room, or a failure, is there for the writer.
		 */
		public void writeAvailable();
	}

	private byte[] buf;
	/**
	 * head is the index of the oldest byte and count the bytes held, 0 <= count <= buf.length. The
	 * next free slot is (head + count) % buf.length.
	 */
	private int head = 0;
	private int count = 0;
	private int readTimeout = 0;
	/**
	 * Bit 1 makes the reader throw a posted failure and bit 2 the writer, so 3 means both.
	 */
	private int exceptionMode = 3;
	private IOException exception = null;
	private boolean closed = false;

	private BlockedReadHook readHook = null;
	private BlockedWriteHook writeHook = null;
	/**
	 * A blocked flag is set only when a call returned short because a hook is set. Whoever clears
	 * it calls the hook, so each block gets one call.
	 */
	private boolean readBlocked = false;
	private boolean writeBlocked = false;

	/**
	 * Create an empty buffer.
	 *
	 * @param   size    the number of bytes it holds
	 */
	public CircularBuffer(int size)
	{
		// Size must be positive; with 0 no byte ever fits and writes never progress.
		buf = new byte[size];
	}

	/**
	 * Set how long a read waits for data.
	 *
	 * @param   timeout the time in milliseconds, 0 for no limit
	 */
	public synchronized void setReadTimeout(int timeout)
	{
		readTimeout = timeout;
	}

	/**
	 * Set which side throws a posted failure: 1 the reader (after the
	 * buffered data), 2 the writer, 3 both (the default).
	 *
	 * @param   mode    the exception mode
	 */
	public synchronized void setExceptionMode(int mode)
	{
		exceptionMode = mode;
	}

	/**
	 * Make reads non-blocking: a read that finds no data returns 0 and the
	 * hook is called once there is something to read.
	 *
	 * @param   hook    the hook, null to block again
	 */
	public synchronized void setBlockedReadHook(BlockedReadHook hook)
	{
		readHook = hook;
		readBlocked = false;
	}

	/**
	 * Make writes non-blocking: a write that finds the buffer full returns
	 * the number of bytes written so far and the hook is called once there
	 * is room.
	 *
	 * @param   hook    the hook, null to block again
	 */
	public synchronized void setBlockedWriteHook(BlockedWriteHook hook)
	{
		writeHook = hook;
		writeBlocked = false;
	}

	/**
	 * Get the number of bytes that can be read without waiting.
	 *
	 * @return  the number of buffered bytes
	 */
	public synchronized int nBytesReadable()
	{
		return count;
	}

	/**
	 * Read one byte, waiting for it unless a read hook is set.
	 *
	 * @return  the byte, or -1 at the end of the data
	 * @throws  IOException     on a posted failure, a timeout or an interrupt,
	 *          or, if a read hook is set and there is no data, an
	 *          InterruptedIOException; the hook is called once there is
	 */
	public int read()
	throws IOException
	{
		byte[] b = new byte[1];
		int n = read(b, 0, 1);

		if (n < 0)
		{
			return -1;
		}

		if (n == 0)
		{
			throw new InterruptedIOException("No data.");
		}

		return b[0] & 0xff;
	}

	/**
	 * Read up to len bytes, waiting for at least one unless a read hook is
	 * set.
	 *
	 * @param   b   the destination
	 * @param   off the offset in b
	 * @param   len the most bytes to read
	 * @return  the number of bytes read, -1 at the end of the data, 0 if a
	 *          read hook is set and there is no data
	 * @throws  IOException     on a posted failure, a timeout or an interrupt
	 */
	public int read(byte[] b, int off, int len)
	throws IOException
	{
		BlockedWriteHook hook = null;
		int n;

		synchronized (this)
		{
			// A zero-length read returns 0 before the failure and close checks, even at the end of
			// the data.
			if (len == 0)
			{
				return 0;
			}

			// The deadline is fixed at the first wait, so wakeups that find no data do not restart
			// it. With a 500 ms timeout and a wakeup after 200 ms, the next wait is 300 ms.
			long timeoutAt = 0;

			while (count == 0)
			{
				// This is checked only while the buffer is empty, so the reader gets all buffered
				// data before the failure.
				if (exception != null && (exceptionMode & 1) != 0)
				{
					throw exception;
				}

				if (closed)
				{
					return -1;
				}

				if (readHook != null)
				{
					readBlocked = true;
					return 0;
				}

				// A delay of 0 makes wait() block with no limit.
				long delay = 0;

				if (readTimeout > 0)
				{
					long now = System.currentTimeMillis();

					if (timeoutAt == 0)
					{
						timeoutAt = now + readTimeout;
					}

					delay = timeoutAt - now;

					if (delay <= 0)
					{
						throw new SocketTimeoutException("Read timed out");
					}
				}

				try
				{
					wait(delay);
				}
				catch (InterruptedException ex)
				{
					throw new InterruptedIOException();
				}
			}

			n = Math.min(len, count);

			// The copy wraps at the array end. With length 8, head 6 and n 4, bytes 6-7 are
			// copied, then 0-1, and head becomes 2.
			int first = Math.min(n, buf.length - head);

			System.arraycopy(buf, head, b, off, first);
			System.arraycopy(buf, 0, b, off + first, n - first);
			head = (head + n) % buf.length;
			count -= n;
			notifyAll();

			if (writeBlocked)
			{
				writeBlocked = false;
				// The hook is taken under the lock but called after it is released, so it runs
				// without this buffer's monitor held.
				hook = writeHook;
			}
		}

		if (hook != null)
		{
			hook.writeAvailable();
		}

		return n;
	}

	/**
	 * Write one byte, waiting for room unless a write hook is set.
	 *
	 * @param   b   the byte
	 * @throws  IOException     on a posted failure, a closed buffer or an interrupt,
	 *          or, if a write hook is set and the buffer is full, an
	 *          InterruptedIOException; the hook is called once there is room
	 */
	public void write(int b)
	throws IOException
	{
		byte[] one = new byte[1];

		one[0] = (byte) b;

		if (write(one, 0, 1) == 0)
		{
			throw new InterruptedIOException("Buffer full.");
		}
	}

	/**
	 * Write len bytes, waiting for room unless a write hook is set.
	 *
	 * @param   b   the source
	 * @param   off the offset in b
	 * @param   len the number of bytes
	 * @return  the number of bytes written: len, or less if a write hook
	 *          is set and the buffer is full
	 * @throws  IOException     on a posted failure, a closed buffer or an interrupt
	 */
	public int write(byte[] b, int off, int len)
	throws IOException
	{
		int done = 0;

		while (true)
		{
			BlockedReadHook hook = null;
			boolean more;

			synchronized (this)
			{
				// This is checked on every pass, so a writer waiting for room fails as soon as a
				// failure is posted in modes 2 and 3.
				if (exception != null && (exceptionMode & 2) != 0)
				{
					throw exception;
				}

				if (closed)
				{
					throw new IOException("Buffer closed.");
				}

				// Only what fits is copied now. With 8 slots, 6 held and 5 to write, 2 go in and
				// the rest wait or are returned short.
				int n = Math.min(len - done, buf.length - count);

				if (n > 0)
				{
					int tail = (head + count) % buf.length;
					int first = Math.min(n, buf.length - tail);

					System.arraycopy(b, off + done, buf, tail, first);
					System.arraycopy(b, off + done + first, buf, 0, n - first);
					count += n;
					done += n;
					notifyAll();

					if (readBlocked)
					{
						readBlocked = false;
						hook = readHook;
					}
				}

				more = done < len;

				// When a read hook must be called, the writer does not wait. It calls the hook
				// outside the lock and loops, so the reader can drain the buffer first.
				if (more && hook == null)
				{
					if (writeHook != null)
					{
						writeBlocked = true;
						// A partial count is returned; the next read that frees room calls the
						// write hook.
						more = false;
					}
					else
					{
						try
						{
							// There is no timeout here. A read, post or close wakes the writer
							// through notifyAll.
							wait();
						}
						catch (InterruptedException ex)
						{
							throw new InterruptedIOException();
						}
					}
				}
			}

			if (hook != null)
			{
				hook.readAvailable();
			}

			if (! more)
			{
				return done;
			}
		}
	}

	/**
	 * Post a failure; it is thrown by the side the exception mode names.
	 * The first failure posted is kept.
	 *
	 * @param   ex  the failure
	 */
	public void post(IOException ex)
	{
		synchronized (this)
		{
			// Later failures are dropped, so both sides see the first one.
			if (exception == null)
			{
				exception = ex;
			}
		}

		wake();
	}

	/**
	 * Close the buffer: the data in it can still be read, then reads return
	 * -1 and writes fail.
	 */
	public void close()
	{
		synchronized (this)
		{
			// Buffered data is kept; reads return it before -1.
			closed = true;
		}

		wake();
	}

	/**
	 * Wake waiting readers and writers and call the hooks of blocked ones.
	 */
	private void wake()
	{
		BlockedReadHook rHook = null;
		BlockedWriteHook wHook = null;

		synchronized (this)
		{
			// Hook users are told as well, so a non-blocking reader or writer sees the end or the
			// failure.
			notifyAll();

			if (readBlocked)
			{
				readBlocked = false;
				rHook = readHook;
			}

			if (writeBlocked)
			{
				writeBlocked = false;
				wHook = writeHook;
			}
		}

		if (rHook != null)
		{
			rHook.readAvailable();
		}

		if (wHook != null)
		{
			wHook.writeAvailable();
		}
	}
}
