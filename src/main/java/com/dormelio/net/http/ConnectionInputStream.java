package com.dormelio.net.http;

import com.dormelio.net.Endpoint;

import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.net.SocketException;

/**
 * Reads from whichever HttpConnection the handler has attached for reading. It waits for an attach
 * when none is present, so one stream spans many short-lived connections.
 */
public class ConnectionInputStream extends InputStream
{
	private static final long MAX_ATTACH_WAIT = 30000L;

	private byte[] buf = new byte[1];
	private Endpoint endpoint = null;
	private HttpDataHandler handler = null;

	public ConnectionInputStream(Endpoint ep, HttpDataHandler handler)
	{
		endpoint = ep;
		this.handler = handler;
	}

	public int read() throws IOException
	{
		int nread = read(buf, 0, 1);

		// A zero-byte read from the loop below is reported as end of stream.
		if (nread <= 0)
		{
			return -1;
		}

		return buf[0] & 0xff;
	}

	public int read(byte[] buffer, int off, int len) throws IOException
	{
		int nRead = 0;

		if (handler.isClosed())
		{
			throw new SocketException("Connection closed.");
		}

		int timeout = endpoint.getSoTimeout();
		long timeoutAt = 0;
		long attachLimit = 0;
		long now = 0;

		if (timeout > 0)
		{
			now = System.currentTimeMillis();
			timeoutAt = now + timeout;
		}

		// Retries when a connection returns 0 bytes, for example after its block ran out. With no
		// socket timeout there is no deadline here.
		while ((timeout == 0 || now < timeoutAt) && nRead == 0)
		{
			HttpConnection connection;

			// Either wait for a read attach, or use the connection, atomically.

			Object lock = handler.getReadLock();

			synchronized (lock)
			{
				while (handler.getReadConnection() == null && ! handler.isClosed())
				{
					try
					{
						now = System.currentTimeMillis();

						// Set once per call, so retries share the 30 s attach limit. It only
						// applies when the socket timeout is 0.
						if (attachLimit == 0)
						{
							attachLimit = now + MAX_ATTACH_WAIT;
						}

						long delay;

						if (timeout == 0)
						{
							delay = attachLimit - now;
						}
						else
						{
							delay = timeoutAt - now;
						}

						if (delay <= 0)
						{
							throw new InterruptedIOException();
						}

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
					connection = handler.getReadConnection();
				}
			}

			if (timeout > 0)
			{
				// Passes on whatever is left of this call's deadline rather than the full timeout.
				nRead = connection.read(buffer, off, len, (int)(timeoutAt - now));
			}
			else
			{
				nRead = connection.read(buffer, off, len, 0);
			}

			now = System.currentTimeMillis();
		}

		return nRead;
	}
}
