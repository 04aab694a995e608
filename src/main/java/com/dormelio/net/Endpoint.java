package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * An Endpoint is one end of a two-way byte connection, much like a
 * Socket, which may run directly or be tunnelled through a proxy.
 * The socket options mean the same as those of java.net.Socket.
 *
 * @see java.net.Socket
 */
public interface Endpoint {
	/**
	 * Get the address of the remote host.
	 *
	 * @return  The remote address
	 */
	public InetAddress getInetAddress();

	/**
	 * Get the port of the remote host.
	 *
	 * @return  The remote port
	 */
	public int getPort();

	/**
	 * Get the address of the proxy this Endpoint goes through.
	 *
	 * @return  The proxy address, null if there is none
	 */
	public InetAddress getProxyAddress();

	/**
	 * Get the port of the proxy this Endpoint goes through.
	 *
	 * @return  The proxy port, 0 if there is no proxy
	 */
	public int getProxyPort();

	/**
	 * Get the local address the Endpoint is bound to.
	 *
	 * @return  The local address
	 */
	public InetAddress getLocalAddress();

	/**
	 * Get the local port the Endpoint is bound to.
	 *
	 * @return  The local port
	 */
	public int getLocalPort();

	/**
	 * Get the stream to read from the Endpoint.
	 *
	 * @return  The input stream
	 * @throws  IOException		If the stream cannot be made
	 */
	public InputStream getInputStream()
	throws IOException;

	/**
	 * Get the stream to write to the Endpoint.
	 *
	 * @return  The output stream
	 * @throws  IOException		If the stream cannot be made
	 */
	public OutputStream getOutputStream()
	throws IOException;

	/**
	 * Enable or disable TCP_NODELAY.
	 *
	 * @param   on			True to disable Nagle's algorithm
	 * @throws  SocketException	On a socket error
	 */
	public void setTcpNoDelay(boolean on)
	throws SocketException;

	/**
	 * Tell whether TCP_NODELAY is enabled.
	 *
	 * @return  True if it is enabled
	 * @throws  SocketException	On a socket error
	 */
	public boolean getTcpNoDelay()
	throws SocketException;

	/**
	 * Enable or disable SO_LINGER with the given linger time.
	 *
	 * @param   on			True to linger on close
	 * @param   linger		The linger time in seconds
	 * @throws  SocketException	On a socket error
	 */
	public void setSoLinger(boolean on, int linger)
	throws SocketException;

	/**
	 * Get the SO_LINGER setting.
	 *
	 * @return  The linger time in seconds, -1 if it is off
	 * @throws  SocketException	On a socket error
	 */
	public int getSoLinger()
	throws SocketException;

	/**
	 * Set the read timeout.
	 *
	 * @param   timeout		The timeout in milliseconds, 0 for none
	 * @throws  SocketException	On a socket error
	 */
	public void setSoTimeout(int timeout)
	throws SocketException;

	/**
	 * Get the read timeout.
	 *
	 * @return  The timeout in milliseconds, 0 for none
	 * @throws  SocketException	On a socket error
	 */
	public int getSoTimeout()
	throws SocketException;

	/**
	 * Close the Endpoint. Closing it again has no effect.
	 *
	 * @throws  IOException		If the close fails
	 */
	public void close()
	throws IOException;

	/**
	 * Close the Endpoint, ignoring any error.
	 */
	public void closeForce();

	/**
	 * Tell whether the Endpoint has been closed.
	 *
	 * @return  True if it is closed
	 */
	public boolean isClosed();

	/**
	 * Tell whether the Endpoint is connected.
	 *
	 * @return  True if it is connected
	 */
	public boolean isConnected();

	/**
	 * Tell whether both directions of the Endpoint may be used at once.
	 *
	 * @return  True if the Endpoint is full duplex
	 */
	public boolean isFullDuplex();

	/**
	 * Set whether both directions of the Endpoint may be used at once,
	 * where the Endpoint lets its user decide.
	 *
	 * @param   full		True for full duplex
	 */
	public void setFullDuplex(boolean full);

	/**
	 * Set the SO_SNDBUF size.
	 *
	 * @param   size		The buffer size in bytes
	 * @throws  SocketException	On a socket error
	 */
	public void setSendBufferSize(int size)
	throws SocketException;

	/**
	 * Get the SO_SNDBUF size.
	 *
	 * @return  The buffer size in bytes, -1 if unknown
	 * @throws  SocketException	On a socket error
	 */
	public int getSendBufferSize()
	throws SocketException;

	/**
	 * Set the SO_RCVBUF size.
	 *
	 * @param   size		The buffer size in bytes
	 * @throws  SocketException	On a socket error
	 */
	public void setRecvBufferSize(int size)
	throws SocketException;

	/**
	 * Get the SO_RCVBUF size.
	 *
	 * @return  The buffer size in bytes, -1 if unknown
	 * @throws  SocketException	On a socket error
	 */
	public int getRecvBufferSize()
	throws SocketException;

	/**
	 * Get a Socket that stands for this Endpoint.
	 *
	 * @return  A Socket passing its calls to this Endpoint
	 */
	public Socket getSocket();
}
