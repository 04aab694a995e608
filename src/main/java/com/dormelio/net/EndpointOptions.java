package com.dormelio.net;

import java.net.SocketException;

/**
 * Holds a set of Endpoint options (TCP_NODELAY, SO_LINGER and
 * SO_TIMEOUT), which can be read from an Endpoint and applied to one.
 * Tunnelled endpoints keep their options here and put them on whichever
 * connection carries their data.
 */
public class EndpointOptions {
	/** TCP_NODELAY setting */
	private boolean tcpNoDelay = false;

	/** SO_LINGER time in seconds, -1 when off */
	private int soLinger = -1;

	/** SO_TIMEOUT in milliseconds, 0 for none */
	private int soTimeout = 0;

	/**
	 * Read the options from an Endpoint.
	 *
	 * @param   ep			The Endpoint to read from
	 * @throws  SocketException	If an option cannot be read
	 */
	public void get(Endpoint ep)
	throws SocketException {
		// If a read fails, the fields read before it keep their new values.
		tcpNoDelay = ep.getTcpNoDelay();
		soLinger = ep.getSoLinger();
		soTimeout = ep.getSoTimeout();
	}

	/**
	 * Apply the options to an Endpoint.
	 *
	 * @param   ep			The Endpoint to change
	 * @throws  SocketException	If an option cannot be set
	 */
	public void set(Endpoint ep)
	throws SocketException {
		ep.setTcpNoDelay(tcpNoDelay);
		// -1 means off. For example, -1 gives setSoLinger(false, 0) and 5 gives setSoLinger(true,
		// 5).
		ep.setSoLinger(soLinger >= 0, Math.max(soLinger, 0));
		ep.setSoTimeout(soTimeout);
	}

	/**
	 * @see com.dormelio.net.Endpoint#setTcpNoDelay(boolean)
	 */
	public void setTcpNoDelay(boolean on) {
		tcpNoDelay = on;
	}

	/**
	 * @see com.dormelio.net.Endpoint#getTcpNoDelay()
	 */
	public boolean getTcpNoDelay() {
		return tcpNoDelay;
	}

	/**
	 * @see com.dormelio.net.Endpoint#setSoLinger(boolean,int)
	 */
	public void setSoLinger(boolean on, int linger) {
		// Off is always stored as -1, whatever linger time is given, so getSoLinger reports -1.
		soLinger = on ? linger : -1;
	}

	/**
	 * @see com.dormelio.net.Endpoint#getSoLinger()
	 */
	public int getSoLinger() {
		return soLinger;
	}

	/**
	 * @see com.dormelio.net.Endpoint#setSoTimeout(int)
	 */
	public void setSoTimeout(int timeout) {
		soTimeout = timeout;
	}

	/**
	 * @see com.dormelio.net.Endpoint#getSoTimeout()
	 */
	public int getSoTimeout() {
		return soTimeout;
	}
}
