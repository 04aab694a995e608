package com.dormelio.net;

/**
 * Looks at a newly accepted connection for one protocol. Handlers form a
 * chain; one that does not recognise the caller passes it to the next.
 */
public interface AsyncConnectionHandler {
	/**
	 * @return true if the handler takes any connection (so must come last)
	 */
	public boolean isUniversal();

	/**
	 * Take the connection, or pass it to the next handler.
	 *
	 * @param	aep			The new endpoint.
	 * @param	lst			The listener of the server endpoint.
	 */
	public void process(AsyncEndpoint aep, AsyncConnectionListener lst);

	/**
	 * @param	next		The next handler in the chain.
	 */
	public void setNext(AsyncConnectionHandler next);
}
