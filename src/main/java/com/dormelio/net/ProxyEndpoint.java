package com.dormelio.net;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;

/**
 * The ProxyEndpoint is an Endpoint implementation backed by a Socket,
 * which also keeps track of the proxy that this Endpoint is bound to.
 * 
 * @see com.dormelio.net.Endpoint
 */
public class ProxyEndpoint 
	extends AbstractEndpoint 
	implements Endpoint {
	/** Internal storage for the Socket that this class represents */
	private Socket real = null;
	
	/** Lock object to enable synchronized access to the close invocation */
	protected Object lock = new Object();
	
	/** Boolean to signal that the endpoint has been closed */
	private boolean closed = false;
	
	/** Indicates that there is full duplex use of the stream */
	private boolean fullDuplex = true;
	
	/** Storage for the proxy address for this ProxyEndpoint */
	private InetAddress proxyAddr = null;
	
	/** Storage for the proxy port for this ProxyEndpoint */
	private int proxyPort = 0;
	
	/** Storage for the pushback InputStream */
	private InputStream istr = null;
	
	/** Storage for the availability of the isConnected method */
	private static boolean isConnectedAvailable = true;
	
	/** Storage for the isConnected method */
	private static Method isConnectedMethod = null;

	/** Empty array of classes which work as the java.lang.reflect
	 *  signature for a method which has no parameters.
	 */
	private static Class[] emptySig = new Class[0];
	
	/** Empty array of arguments which work as the java.lang.reflect
	 *  arguments for a method which has no parameters.
	 */
	private static Object[] emptyArgs = new Object[0];
	
	/**
	 * Create a new ProxyEndpoint instance.
	 * 
	 * @param	actual		Actual Socket object to use for the ProxyEndpoint.
	 */
	public ProxyEndpoint(Socket actual) {
		real = actual;
	}

	/**
	 * @see com.dormelio.net.Endpoint#getInetAddress()
	 */
	public InetAddress getInetAddress() {
		return real.getInetAddress();
	}

	/**
	 * @see com.dormelio.net.Endpoint#getPort()
	 */
	public int getPort() {
		return real.getPort();
	}

	/**
	 * @see com.dormelio.net.Endpoint#getProxyAddress()
	 */
	public InetAddress getProxyAddress() {
		return proxyAddr;
	}

	/**
	 * @see com.dormelio.net.Endpoint#getProxyPort()
	 */
	public int getProxyPort() {
		return proxyPort;
	}

	/**
	 * Set the proxy values for this Endpoint (this is not part of the Endpoint
	 * interface)
	 * 
	 * @param   addr			The new address of the proxy
	 * @param   port			The new port of the proxy
	 */
	protected void setProxy(InetAddress addr, int port) {
		proxyAddr = addr;
		proxyPort = port;
	}
	
	/**
	 * @see com.dormelio.net.Endpoint#getLocalAddress()
	 */
	public InetAddress getLocalAddress() {
		return real.getLocalAddress();
	}

	/**
	 * @see com.dormelio.net.Endpoint#getLocalPort()
	 */
	public int getLocalPort() {
		return real.getLocalPort();
	}

	/**
	 * @see com.dormelio.net.Endpoint#getInputStream()
	 */
	public synchronized InputStream getInputStream()
	throws IOException {
		if (istr == null) {
			istr = real.getInputStream();
			// Wrapped once and cached. Up to 64 bytes can be unread back into the stream.
			istr = new PushbackInputStream(istr, 64) {
				// pushed-back bytes are returned without waiting for more
				public int read(byte[] b, int off, int len)
				throws IOException {
					// When pushed-back bytes remain, the read is capped at that count so it
					// returns them without also blocking on the socket. Example: 10 bytes pushed
					// back means pos is 54; a read of 100 becomes a read of 10. buf is null once
					// the stream is closed.
					if (buf != null && pos < buf.length
							&& len > buf.length - pos) {
						len = buf.length - pos;
					}
					return super.read(b, off, len);
				}
			};
		}
		return istr;
	}

	/**
	 * @see com.dormelio.net.Endpoint#getOutputStream()
	 */
	public OutputStream getOutputStream()
	throws IOException {
		return real.getOutputStream();
	}

	/** 
	 * @see com.dormelio.net.Endpoint#setTcpNoDelay(boolean)
	 */
	public void setTcpNoDelay(boolean on)
	throws SocketException {
		real.setTcpNoDelay(on);
	}

	/**
	 * @see com.dormelio.net.Endpoint#getTcpNoDelay()
	 */
	public boolean getTcpNoDelay()
	throws SocketException {
		return real.getTcpNoDelay();
	}

	/**
	 * @see com.dormelio.net.Endpoint#setSoLinger(boolean,int)
	 */
	public void setSoLinger(boolean on, int linger)
	throws SocketException {
		real.setSoLinger(on, linger);
	}

	/**
	 * @see com.dormelio.net.Endpoint#getSoLinger()
	 */
	public int getSoLinger()
	throws SocketException {
		return real.getSoLinger();
	}

	/**
	 * @see com.dormelio.net.Endpoint#setSoTimeout(int)
	 */
	public void setSoTimeout(int timeout)
	throws SocketException {
		real.setSoTimeout(timeout);
	}

	/**
	 * @see com.dormelio.net.Endpoint#getSoTimeout()
	 */
	public int getSoTimeout()
	throws SocketException {
		return real.getSoTimeout();
	}

	/**
	 * @see com.dormelio.net.Endpoint#close()
	 */
	public void close()
	throws IOException {
		synchronized (lock) {
			// Closing is idempotent. closed is set only after real.close() succeeds, so a failed
			// close can be retried; closeForce marks it closed regardless.
			if (isClosed()) return;
			real.close();
			closed = true;
		}
	}

	/**
	 * @see com.dormelio.net.Endpoint#closeForce()
	 */
	public void closeForce() {
		try {
			close();
		} catch (IOException ex) {
			synchronized (lock) {
				closed = true;
			}
		}
	}

	/**
	 * @see com.dormelio.net.Endpoint#isClosed()
	 */
	public boolean isClosed() {
		synchronized (lock) {
			return closed;
		}
	}

	/**
	 * @see com.dormelio.net.Endpoint#isConnected()
	 */
	public boolean isConnected() {
		// The availability flag and Method are statics shared by all endpoints. One failure
		// disables the reflective call for every instance, and they all fall back to !isClosed().
		if (! isConnectedAvailable) {
			return ! isClosed();
		}
		
		if (isConnectedMethod == null) {
			try {
				// Looked up reflectively so that a Socket class without isConnected falls back
				// instead of failing.
				isConnectedMethod = Socket.class.getMethod("isConnected", emptySig);
			} catch (NoSuchMethodException ex) {
				isConnectedAvailable = false;
				return ! isClosed();
			}
		}

		try {
			Boolean ic = (Boolean) isConnectedMethod.invoke(real, emptyArgs);
			return ic.booleanValue();
		} catch (Exception ex) {
			isConnectedMethod = null;
			isConnectedAvailable = false;
			return ! isClosed();
		}
	}

	/**
	 * @see com.dormelio.net.Endpoint#isFullDuplex()
	 */
	public boolean isFullDuplex() {
		return fullDuplex;
	}

	/**
	 * @see com.dormelio.net.Endpoint#setFullDuplex(boolean)
	 */
	public void setFullDuplex(boolean full) {
		fullDuplex = full;
	}

	/**
	 * @see com.dormelio.net.Endpoint#setSendBufferSize(int)
	 */
	public void setSendBufferSize(int size)
	throws SocketException {
		SocketUtil.setSendBufferSize(real, size);
	}

	/**
	 * @see com.dormelio.net.Endpoint#getSendBufferSize()
	 */
	public int getSendBufferSize()
	throws SocketException {
		return SocketUtil.getSendBufferSize(real);
	}

	/**
	 * @see com.dormelio.net.Endpoint#setRecvBufferSize(int)
	 */
	public void setRecvBufferSize(int size)
	throws SocketException {
		SocketUtil.setRecvBufferSize(real, size);
	}

	/**
	 * @see com.dormelio.net.Endpoint#getRecvBufferSize()
	 */
	public int getRecvBufferSize()
	throws SocketException {
		return SocketUtil.getRecvBufferSize(real);
	}

	/**
	 * Update the stored socket in this Endpoint.
	 * 
	 * @param   actual		The new private socket instance
	 */
	protected void setSocket(Socket actual) {
		// Clearing istr makes the next getInputStream wrap the new socket. Bytes still pushed back
		// on the old wrapper are dropped.
		real = actual;	
		istr = null;
	}
	
	/**
	 * @see com.dormelio.net.Endpoint#getSocket()
	 */
	public Socket getSocket() {
		// Each call returns a new ProxySocket, or null if one could not be created.
		return ProxySocket.getInstance(this);
	}
	
	/**
	 * Get the internal real socket being used by this Endpoint.
	 * 
	 * @return  The internal Socket object, not a ProxySocket
	 */
	protected Socket getRealSocket() {
		return real;
	}

	/**
	 * Produce a string representing the Endpoint for debugging.
	 * 
	 * @return  A String containing representative information.
	 */
	public String toString() {
		// This reports the real socket's local port and remote address and port, not the proxy
		// values.
		return (new StringBuffer()).append(getClass().getName())
				.append(":").append(real.getLocalPort()).append("<=>")
				.append(real.getInetAddress()).append(":")
				.append(real.getPort())
				.toString();
	}
}
