package com.dormelio.net.http;

import java.io.IOException;

/**
 * The side of an HTTP tunnel that the data connections hand their data to:
 * the client's HttpEndpoint or the gateway's HttpSession. A connection
 * attaches itself for reading or writing, moves its block of data and is
 * detached again.
 */
public interface HttpDataHandler
{
	/**
	 * Tell whether the handler has been closed.
	 *
	 * @return  true if closed
	 */
	public boolean isClosed();

	/**
	 * Get the monitor guarding the read attachment; it is notified when a
	 * read connection is attached or detached.
	 *
	 * @return  the read lock
	 */
	public Object getReadLock();

	/**
	 * Get the monitor guarding the write attachment; it is notified when a
	 * write connection is attached or detached.
	 *
	 * @return  the write lock
	 */
	public Object getWriteLock();

	/**
	 * Get the connection attached for reading.
	 *
	 * @return  the connection, null if none is attached
	 */
	public HttpConnection getReadConnection();

	/**
	 * Get the connection attached for writing.
	 *
	 * @return  the connection, null if none is attached
	 */
	public HttpConnection getWriteConnection();

	/**
	 * Attach a connection that delivers data to the handler. Returns once
	 * the connection has been detached again.
	 *
	 * @param   c   the connection
	 */
	public void readAttach(HttpConnection c);

	/**
	 * Attach a connection that carries data from the handler. Returns once
	 * the connection has been detached again.
	 *
	 * @param   c   the connection
	 */
	public void writeAttach(HttpConnection c);

	/**
	 * Detach the read connection, if it is the one attached.
	 *
	 * @param   c   the connection
	 * @param   why the reason, for debugging
	 */
	public void readDetach(HttpConnection c, String why);

	/**
	 * Detach the write connection, if it is the one attached.
	 *
	 * @param   c   the connection
	 * @param   why the reason, for debugging
	 */
	public void writeDetach(HttpConnection c, String why);

	/**
	 * Get the number of bytes waiting to be sent by a write connection.
	 *
	 * @return  the number of bytes
	 */
	public int writeAvailable();

	/**
	 * Report a failure of a connection; the handler passes it on to its
	 * user and closes.
	 *
	 * @param   c   the failed connection
	 * @param   ex  the failure
	 */
	public void postException(HttpConnection c, IOException ex);
}
