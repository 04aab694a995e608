package com.dormelio.net;

import java.io.IOException;

/**
 * Told by an {@link AsyncServerEndpoint} of new connections, failures and
 * its close.
 */
public interface AsyncConnectionListener {
	/**
	 * A connection has been accepted.
	 *
	 * @param	aep			The new endpoint.
	 */
	public void asyncAccept(AsyncEndpoint aep);

	/**
	 * Something failed.
	 *
	 * @param	source		The server endpoint or the endpoint that failed.
	 * @param	iox			The failure.
	 */
	public void asyncException(Object source, IOException iox);

	/**
	 * The server endpoint has closed.
	 *
	 * @param	sep			The server endpoint.
	 */
	public void asyncClose(AsyncServerEndpoint sep);
}
