package com.dormelio.net;

import com.dormelio.util.Debug;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketImpl;

/**
 * The ProxySocket is a marginal reuse of Socket for proxy-aware code
 * modifications.  It allows for reuse of the Socket class through
 * straight polymorphism, delegating all calls to an Endpoint.
 * 
 * @see com.dormelio.net.Endpoint
 */
public class ProxySocket extends Socket {
	/** Instance of Endpoint which we are really talking to */
	private Endpoint actual = null;
	
	/**
	 * Create a ProxySocket backed by the given Endpoint.
	 * 
	 * @param	ep		Endpoint that backs this Socket
	 * @throws  SocketException	If the underlying Socket cannot be created
	 */
	private ProxySocket(Endpoint ep)
	throws SocketException {
		// No SocketImpl is given, so the methods overridden here delegate to the Endpoint rather
		// than touching a socket of their own.
		super((SocketImpl) null);
		
		actual = ep;
	}
	
	/**
	 * Get a new ProxySocket instance, where there is no possibility for the
	 * caller to receive an IOException.
	 * 
	 * @param	ep		Endpoint to create this Socket for
	 * @return  A Socket instance, null if there is an error
	 */
	public static Socket getInstance(Endpoint ep) {
		// Errors are logged and turned into a null return, so callers must check for null.
		try {
			return new ProxySocket(ep);
		} catch (IOException ex) {
			Debug.exception(ProxySocket.class, "getInstance", ex, true);
			return null;
		}
	}
	
	/**
	 * @see com.dormelio.net.Endpoint#close()
	 */
	public void close()
	throws IOException {
		// Closing this socket closes the Endpoint and, through it, the real socket.
		actual.close();
	}

	/**
	 * @see com.dormelio.net.Endpoint#isClosed()
	 */
	public boolean isClosed() {
		return actual.isClosed();
	}

	/**
	 * @see com.dormelio.net.Endpoint#isConnected()
	 */
	public boolean isConnected() {
		return actual.isConnected();
	}

	/**
	 * @see com.dormelio.net.Endpoint#getInetAddress()
	 */
	public InetAddress getInetAddress() {
		return actual.getInetAddress();
	}

	/**
	 * @see com.dormelio.net.Endpoint#getPort()
	 */
	public int getPort() {
		return actual.getPort();
	}

	/**
	 * @see com.dormelio.net.Endpoint#getLocalAddress()
	 */
	public InetAddress getLocalAddress() {
		return actual.getLocalAddress();
	}

	/**
	 * @see com.dormelio.net.Endpoint#getLocalPort()
	 */
	public int getLocalPort() {
		return actual.getLocalPort();
	}

	/**
	 * @see com.dormelio.net.Endpoint#getInputStream()
	 */
	public InputStream getInputStream()
	throws IOException {
		return actual.getInputStream();
	}

	/**
	 * @see com.dormelio.net.Endpoint#getOutputStream()
	 */
	public OutputStream getOutputStream()
	throws IOException {
		return actual.getOutputStream();
	}

	/** 
	 * @see com.dormelio.net.Endpoint#setTcpNoDelay(boolean)
	 */
	public void setTcpNoDelay(boolean on)
	throws SocketException {
		actual.setTcpNoDelay(on);
	}

	/**
	 * @see com.dormelio.net.Endpoint#getTcpNoDelay()
	 */
	public boolean getTcpNoDelay() 
	throws SocketException {
		return actual.getTcpNoDelay();
	}

	/**
	 * @see com.dormelio.net.Endpoint#setSoLinger(boolean,int)
	 */
	public void setSoLinger(boolean on, int tm)
	throws SocketException {
		actual.setSoLinger(on, tm);
	}

	/**
	 * @see com.dormelio.net.Endpoint#getSoLinger()
	 */
	public int getSoLinger()
	throws SocketException {
		return actual.getSoLinger();
	}

	/**
	 * @see com.dormelio.net.Endpoint#setSoTimeout(int)
	 */
	public void setSoTimeout(int tm)
	throws SocketException {
		actual.setSoTimeout(tm);
	}

	/*
	 * @see com.dormelio.net.Endpoint#getSoTimeout()
	 */
	public int getSoTimeout()
	throws SocketException {
		return actual.getSoTimeout();
	}
}
