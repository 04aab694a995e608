package com.dormelio.net.direct;

import com.dormelio.net.ProxyEndpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * An Endpoint connected straight to the called host, over a new Socket,
 * with no proxy in between.
 *
 * @see com.dormelio.net.ProxyEndpoint
 */
public class DirectEndpoint
	extends ProxyEndpoint {
	/**
	 * Connect to a host given by name.
	 *
	 * @param   host		The name of the called host
	 * @param   port		The port of the called host
	 * @throws  UnknownHostException	If the host cannot be resolved
	 * @throws  IOException	If the connection fails
	 */
	public DirectEndpoint(String host, int port)
	throws UnknownHostException, IOException {
		// The Socket constructor resolves the name and connects before returning. It blocks with
		// no timeout set here.
		super(new Socket(host, port));
	}

	/**
	 * Connect to a host given by address.
	 *
	 * @param   addr		The address of the called host
	 * @param   port		The port of the called host
	 * @throws  IOException	If the connection fails
	 */
	public DirectEndpoint(InetAddress addr, int port)
	throws IOException {
		// Connects before returning. No name lookup happens, so only connection failures are
		// thrown.
		super(new Socket(addr, port));
	}

	/**
	 * Connect to a host given by name, from the given local address
	 * and port.
	 *
	 * @param   host		The name of the called host
	 * @param   port		The port of the called host
	 * @param   localAddr	The local address to bind to
	 * @param   localPort	The local port to bind to
	 * @throws  UnknownHostException	If the host cannot be resolved
	 * @throws  IOException	If the connection fails
	 */
	public DirectEndpoint(String host, int port,
			InetAddress localAddr, int localPort)
	throws UnknownHostException, IOException {
		// A localPort of 0 lets the system pick a free port. A null localAddr binds to any local
		// address.
		super(new Socket(host, port, localAddr, localPort));
	}

	/**
	 * Connect to a host given by address, from the given local address
	 * and port.
	 *
	 * @param   addr		The address of the called host
	 * @param   port		The port of the called host
	 * @param   localAddr	The local address to bind to
	 * @param   localPort	The local port to bind to
	 * @throws  IOException	If the connection fails
	 */
	public DirectEndpoint(InetAddress addr, int port,
			InetAddress localAddr, int localPort)
	throws IOException {
		super(new Socket(addr, port, localAddr, localPort));
	}
}
