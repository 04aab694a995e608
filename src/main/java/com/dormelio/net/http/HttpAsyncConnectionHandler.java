package com.dormelio.net.http;

import com.dormelio.net.AsyncConnectionHandler;
import com.dormelio.net.AsyncConnectionListener;
import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOAdapter;
import com.dormelio.net.AsyncIORequest;

import java.io.IOException;
import java.io.InterruptedIOException;

/**
 * Sniffs the first five bytes for "POST ". Matched or not, they are pushed back unread. A match
 * goes to AsyncHttpServerConnection, otherwise the endpoint goes to the next handler or is closed.
 */
public class HttpAsyncConnectionHandler implements AsyncConnectionHandler
{
	private static final byte[] LTAG = { 'p', 'o', 's', 't', ' ' };
	private static final byte[] UTAG = { 'P', 'O', 'S', 'T', ' ' };
	/**
	 * Time allowed for the five tag bytes. The saved timeout is restored before handing on.
	 */
	private static final int REQ_TIMEOUT = 5000;

	AsyncConnectionHandler nextHandler = null;

	public boolean isUniversal()
	{
		return false;
	}

	public void process(AsyncEndpoint aep, AsyncConnectionListener lst)
	{
		new Tester(aep, lst);
	}

	public void setNext(AsyncConnectionHandler next)
	{
		nextHandler = next;
	}

	class Tester extends AsyncIOAdapter
	{
		AsyncEndpoint endpoint;
		AsyncConnectionListener listener;
		int savedTimeout;

		/**
		 * off counts bytes matched so far and len counts bytes still needed, so off + len is 5
		 * until a mismatch.
		 */
		int off = 0;
		int len = LTAG.length;
		byte[] buffer = new byte[len];

		public Tester(AsyncEndpoint ep, AsyncConnectionListener lst)
		{
			endpoint = ep;
			listener = lst;

			try
			{
				savedTimeout = endpoint.getTimeout();

				endpoint.setTimeout(REQ_TIMEOUT);

				// The number of bytes returned by beginRead will be no greater
				// than len, so we don't recheck for > len.

				int n = endpoint.beginRead(buffer, off, len, this);

				// A positive n means the read finished at once. 0 means it is pending and
				// readComplete continues.
				while (n > 0 && check(n))
				{
					if (len == 0)
					{
						ep.unread(buffer, 0, off);
						endpoint.setTimeout(savedTimeout);
						new AsyncHttpServerConnection(endpoint, listener);
						break;
					}
					else
					{
						n = endpoint.beginRead(buffer, off, len, this);
					}
				}
			}
			catch (IOException iox)
			{
				listener.asyncException(endpoint, iox);
			}
		}

		public void readComplete(AsyncIORequest req)
		{
			try
			{
				int n = req.finishRequest();

				while (check(n))
				{
					if (len == 0)
					{
						endpoint.unread(buffer, 0, off);
						endpoint.setTimeout(savedTimeout);
						new AsyncHttpServerConnection(endpoint, listener);
						break;
					}
					else if ((n = endpoint.beginRead(buffer, off, len, this)) == 0)
					{
						break;
					}
				}
			}
			catch (InterruptedIOException iiox)
			{
				endpoint.unread(buffer, 0, off);
				endpoint.setTimeout(savedTimeout);

				if (nextHandler != null)
				{
					nextHandler.process(endpoint, listener);
				}
				else
				{
					listener.asyncException(endpoint, iiox);
				}
			}
			catch (IOException iox)
			{
				listener.asyncException(endpoint, iox);
			}
		}

		public boolean check(int n)
		{
			for (int i = 0; i < n; i++)
			{
				// Compared per position, so each byte may be either case and "PoSt " also matches.
				char c = (char) buffer[off];

				if (c != LTAG[off] && c != UTAG[off])
				{
					// Advances off past the unchecked bytes so every byte read so far is pushed
					// back. With off 2, n 3 and a mismatch at i 0, off becomes 5 and buffer[0..5)
					// is unread.
					off += (n - i);
					endpoint.setTimeout(savedTimeout);
					endpoint.unread(buffer, 0, off);

					if (nextHandler != null)
					{
						nextHandler.process(endpoint, listener);
					}
					else
					{
						endpoint.beginClose(null);
					}

					return false;
				}

				off++;
				len--;
			}

			return true;
		}
	}
}
