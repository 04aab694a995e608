package com.dormelio.net.http;

import com.dormelio.net.ConnectionHandler;
import com.dormelio.net.ProxyEndpoint;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.util.LinkedList;

/**
 * The ConnectionHandler of protocol "Http": it takes connections that
 * start with a POST request and runs an HttpServerConnection on each, which
 * puts the HttpSessions it sets up on the listener's queue.
 *
 * @see com.dormelio.net.EndpointListener
 */
public class HttpConnectionHandler implements ConnectionHandler
{
	/**
	 * Each byte may match either case, so mixed forms like "PoSt " pass too. The trailing space is
	 * part of the five-byte tag.
	 */
	private static final byte[] LTAG = { 'p', 'o', 's', 't', ' ' };
	private static final byte[] UTAG = { 'P', 'O', 'S', 'T', ' ' };
	/**
	 * Milliseconds to wait for the tag, so a silent connection cannot hold the check for long.
	 */
	private static final int CHECK_TIMEOUT = 2000;

	/**
	 * Only connections that start with a POST are taken.
	 *
	 * @return  false
	 */
	public boolean isUniversal()
	{
		return false;
	}

	/**
	 * Tell whether the connection starts with "POST " (in either case),
	 * waiting a short time for it. The bytes read are pushed back.
	 *
	 * @param   ep  the new connection
	 * @return  true if it is an HTTP tunnel request
	 */
	public boolean check(ProxyEndpoint ep)
	{
		byte[] buffer = new byte[LTAG.length];
		int off = 0;
		boolean match = true;
		PushbackInputStream in;
		int saved;

		try
		{
			in = (PushbackInputStream) ep.getInputStream();
			saved = ep.getSoTimeout();
		}
		catch (IOException ex)
		{
			return false;
		}

		try
		{
			ep.setSoTimeout(CHECK_TIMEOUT);

			while (match && off < buffer.length)
			{
				int n = in.read(buffer, off, buffer.length - off);

				if (n < 0)
				{
					match = false;
					break;
				}

				// On a mismatch off jumps to end, so every byte read, the mismatched ones too, is
				// pushed back.
				for (int end = off + n; off < end; off++)
				{
					if (buffer[off] != LTAG[off] && buffer[off] != UTAG[off])
					{
						match = false;
						off = end;
						break;
					}
				}
			}
		}
		catch (IOException ex)
		{
			match = false;
		}
		finally
		{
			try
			{
				// Whatever was read is pushed back, so the handler chosen next sees the connection
				// from its first byte.
				if (off > 0)
				{
					in.unread(buffer, 0, off);
				}

				// If the old timeout cannot be restored, the result is no match.
				ep.setSoTimeout(saved);
			}
			catch (IOException ex)
			{
				match = false;
			}
		}

		return match;
	}

	/**
	 * Start an HttpServerConnection on the connection.
	 *
	 * @param   ep      the connection
	 * @param   queue   the listener's queue of new sessions
	 */
	public void accept(ProxyEndpoint ep, LinkedList queue)
	{
		HttpServerConnection conn;

		try
		{
			conn = new HttpServerConnection(queue, ep, new DataInputStream(ep.getInputStream()),
				new DataOutputStream(ep.getOutputStream()));
		}
		catch (IOException ex)
		{
			ep.closeForce();
			return;
		}

		// Connection threads are daemons, so they do not keep the VM running.
		conn.setDaemon(true);
		conn.start();
	}
}
