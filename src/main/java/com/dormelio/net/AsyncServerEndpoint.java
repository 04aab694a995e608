package com.dormelio.net;

import java.io.IOException;
import java.net.InetAddress;

/**
 * A server socket that accepts connections asynchronously and hands each
 * one to an {@link AsyncConnectionListener}, after the protocol handlers
 * have looked at it.
 *
 * @see com.dormelio.net.nio.SelectorAsyncServerEndpoint
 * @see ThreadedAsyncServerEndpoint
 */
public abstract class AsyncServerEndpoint {
	/** The port to listen on */
	protected int port = 0;

	/** The address to bind to, null for any */
	protected InetAddress bindAddr = null;

	/** The length of the queue of incoming connections */
	protected int backlog = 50;

	/** Told of accepted connections, failures and the close */
	protected AsyncConnectionListener listener = null;

	/**
	 * Start listening.
	 *
	 * @param	protocols	Comma separated list of protocols, e.g. "http,direct".
	 * @param	port		The port to listen on.
	 * @param	backlog		The length of the queue of incoming connections.
	 * @param	bindAddr	The address to bind to, null for any.
	 * @param	lst			Told of accepted connections, failures and the close.
	 * @throws	IOException if a protocol is unknown or the socket cannot be bound.
	 */
	public void listenOn(String protocols, int port, int backlog,
			InetAddress bindAddr, AsyncConnectionListener lst)
		throws IOException {
		this.port = port;
		this.backlog = backlog;
		this.bindAddr = bindAddr;
		this.listener = lst;
		// The fields are set first because parseProtocols starts listening with them.
		parseProtocols(protocols);
	}

	/**
	 * Set up the handlers for the protocols and start listening.
	 *
	 * @param	protocols	Comma separated list of protocols.
	 * @throws	IOException if a protocol is unknown or the socket cannot be bound.
	 */
	public abstract void parseProtocols(String protocols) throws IOException;

	/**
	 * Begin closing; the listener's asyncClose is called when done.
	 */
	public abstract void beginClose();

	/**
	 * @return the port listened on
	 */
	public int getLocalPort() {
		// This is the port field, which listenOn sets to the port it was given.
		return port;
	}
}
