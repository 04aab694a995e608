package com.dormelio.net.http;

import com.dormelio.net.AsyncEndpoint;

/**
 * Base of the asynchronous HTTP tunnel connections: holds the endpoint the
 * connection talks over.
 */
public abstract class AsyncHttpConnection
{
	/** The endpoint of this connection, null once closed. */
	protected AsyncEndpoint endpoint;

	/**
	 * Create a connection over an endpoint.
	 *
	 * @param   ep  the endpoint
	 */
	public AsyncHttpConnection(AsyncEndpoint ep)
	{
		// Stored as given with no null check.
		endpoint = ep;
	}
}
