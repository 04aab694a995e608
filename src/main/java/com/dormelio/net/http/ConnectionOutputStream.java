package com.dormelio.net.http;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.SocketException;

/**
 * Writes through whichever HttpConnection the handler has attached for writing, waiting up to 30 s
 * for each attach.
 */
public class ConnectionOutputStream extends OutputStream
{
	private static final long MAX_ATTACH_WAIT = 30000L;

	private byte[] buf = new byte[1];
	private HttpDataHandler handler = null;

	public ConnectionOutputStream(HttpDataHandler handler)
	{
		this.handler = handler;
	}

	public void write(int b) throws IOException
	{
		buf[0] = (byte) b;
		write(buf, 0, 1);
	}

	public void write(byte[] buffer, int off, int len) throws IOException
	{
		long timeoutAt;

		Object lock = handler.getWriteLock();

		if (handler.isClosed())
		{ 
			throw new SocketException("Connection closed.");
		}

		// The write lock is held for the whole loop, so a write split across several blocks is not
		// interleaved with other callers of this method.
		synchronized (lock)
		{
			while (len > 0)
			{
				// Reset per pass, so each wait for a write attach gets its own 30 s.
				timeoutAt = -1;
				
				while (handler.getWriteConnection() == null && ! handler.isClosed())
				{
					long now = System.currentTimeMillis();

					if (timeoutAt < 0)
					{
						timeoutAt = now + MAX_ATTACH_WAIT;
					}

					long delay = timeoutAt - now;

					if (delay <= 0)
					{
						throw new InterruptedIOException();
					}

					try
					{
						lock.wait(delay);
					}
					catch (InterruptedException ex)
					{
						throw new InterruptedIOException();
					}
				}

				if (handler.isClosed())
				{
					throw new SocketException("Connection closed.");
				}
				else
				{
					HttpConnection connection = handler.getWriteConnection();
					int nWritten = connection.write(buffer, off, len);
					
					// A connection accepts at most its remaining block, so the loop continues with
					// the rest. A 0-byte write just loops again.
					if (nWritten > 0)
					{
						off += nWritten;
						len -= nWritten;
					}
				}
			}
		}
	}
}
