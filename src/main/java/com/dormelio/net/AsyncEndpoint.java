package com.dormelio.net;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.net.UnknownHostException;

/**
 * An asynchronous network connection. Calls start an operation and return;
 * the given {@link AsyncIOListener} is told when it completes, unless it
 * completed at once.
 *
 * @see AbstractAsyncEndpoint
 */
public interface AsyncEndpoint {
	/**
	 * @return the remote address, or null if not known
	 */
	public InetAddress getInetAddress();

	/**
	 * @return the remote port
	 */
	public int getPort();

	/**
	 * @return the local address, or null if not known
	 */
	public InetAddress getLocalAddress();

	/**
	 * @return the local port
	 */
	public int getLocalPort();

	/**
	 * @return true if the endpoint is connected
	 */
	public boolean isConnected();

	/**
	 * @return true if the connection is secure (SSL)
	 */
	public boolean isSecure();

	/**
	 * @return true if reads and writes can go on at the same time
	 */
	public boolean isFullDuplex();

	/**
	 * @return the name of the tunneling method, "direct" if none
	 */
	public String getTunnelingMethod();

	/**
	 * @return the cipher of a secure connection, or null
	 */
	public String getCipher();

	/**
	 * Begin connecting to a host by name.
	 *
	 * @param	address		The host name or address.
	 * @param	port		The port.
	 * @param	lst			Told of the completion through connectComplete.
	 * @throws	UnknownHostException if the host cannot be resolved.
	 */
	public void beginConnect(String address, int port, AsyncIOListener lst)
		throws UnknownHostException;

	/**
	 * Begin connecting to an address.
	 *
	 * @param	address		The address.
	 * @param	port		The port.
	 * @param	lst			Told of the completion through connectComplete.
	 */
	public void beginConnect(InetAddress address, int port, AsyncIOListener lst);

	/**
	 * Begin a write of up to <code>len</code> bytes.
	 *
	 * @param	buffer		The data.
	 * @param	off			Offset of the data in the buffer.
	 * @param	len			Number of bytes to write.
	 * @param	lst			Told through writeComplete if the write did not complete at once.
	 * @return	the bytes written at once, or 0 if the listener will be called.
	 * @throws	IOException if the write cannot be started.
	 */
	public int beginWrite(byte[] buffer, int off, int len, AsyncIOListener lst)
		throws IOException;

	/**
	 * Begin a read of up to <code>len</code> bytes.
	 *
	 * @param	buffer		Where the data goes.
	 * @param	off			Offset in the buffer.
	 * @param	len			Most bytes to read.
	 * @param	lst			Told through readComplete if the read did not complete at once.
	 * @return	the bytes read at once, or 0 if the listener will be called.
	 * @throws	IOException if the read cannot be started.
	 */
	public int beginRead(byte[] buffer, int off, int len, AsyncIOListener lst)
		throws IOException;

	/**
	 * Begin a read that fills the whole buffer.
	 *
	 * @param	buffer		Where the data goes.
	 * @param	lst			Told through readComplete if the read did not complete at once.
	 * @return	true if the buffer was filled at once.
	 * @throws	IOException if the read fails.
	 */
	public boolean beginReadFully(byte[] buffer, AsyncIOListener lst)
		throws IOException;

	/**
	 * Begin a read that fills <code>len</code> bytes of the buffer.
	 *
	 * @param	buffer		Where the data goes.
	 * @param	off			Offset in the buffer.
	 * @param	len			Number of bytes to read.
	 * @param	lst			Told through readComplete if the read did not complete at once.
	 * @return	true if all the bytes were read at once.
	 * @throws	IOException if the read fails.
	 */
	public boolean beginReadFully(byte[] buffer, int off, int len, AsyncIOListener lst)
		throws IOException;

	/**
	 * Begin a write of the whole buffer.
	 *
	 * @param	buffer		The data.
	 * @param	lst			Told through writeComplete if the write did not complete at once.
	 * @return	true if all the data was written at once.
	 * @throws	IOException if the write fails.
	 */
	public boolean beginWriteFully(byte[] buffer, AsyncIOListener lst)
		throws IOException;

	/**
	 * Begin a write of <code>len</code> bytes of the buffer.
	 *
	 * @param	buffer		The data.
	 * @param	off			Offset of the data in the buffer.
	 * @param	len			Number of bytes to write.
	 * @param	lst			Told through writeComplete if the write did not complete at once.
	 * @return	true if all the bytes were written at once.
	 * @throws	IOException if the write fails.
	 */
	public boolean beginWriteFully(byte[] buffer, int off, int len, AsyncIOListener lst)
		throws IOException;

	/**
	 * Push bytes back, to be returned by the next reads.
	 *
	 * @param	buffer		The data.
	 * @param	off			Offset of the data in the buffer.
	 * @param	len			Number of bytes.
	 */
	public void unread(byte[] buffer, int off, int len);

	/**
	 * Begin closing the connection.
	 *
	 * @param	lst			Told through closeComplete; may be null.
	 */
	public void beginClose(AsyncIOListener lst);

	/**
	 * @return the read timeout in milliseconds, 0 for none
	 */
	public int getTimeout();

	/**
	 * Set the read timeout; a read that times out fails with an
	 * InterruptedIOException.
	 *
	 * @param	timeout		Milliseconds, 0 for none.
	 */
	public void setTimeout(int timeout);

	/**
	 * @return the SO_LINGER time
	 * @throws	SocketException on a socket error.
	 */
	public int getLinger() throws SocketException;

	/**
	 * Set SO_LINGER.
	 *
	 * @param	linger		Seconds; 0 or less turns it off.
	 * @throws	SocketException on a socket error.
	 */
	public void setLinger(int linger) throws SocketException;

	/**
	 * @return the TCP_NODELAY setting
	 * @throws	SocketException on a socket error.
	 */
	public boolean getTcpNoDelay() throws SocketException;

	/**
	 * Set TCP_NODELAY.
	 *
	 * @param	on			true to disable Nagle's algorithm.
	 * @throws	SocketException on a socket error.
	 */
	public void setTcpNoDelay(boolean on) throws SocketException;

	/**
	 * @return the host name as given to beginConnect, or null
	 */
	public String getCalledName();

	/**
	 * @return the port as given to beginConnect, or -1
	 */
	public int getCalledPort();
}
