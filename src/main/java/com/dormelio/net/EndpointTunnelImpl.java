package com.dormelio.net;

import java.io.IOException;
import java.util.HashMap;

/**
 * A tunnelling method for EndpointCaller.tunnel(). The implementation of
 * method <i>Method</i> is loaded by name, as
 * <code>com.dormelio.net.</code><i>method</i><code>.</code><i>Method</i><code>TunnelImpl</code>,
 * with its public no-argument constructor.
 *
 * @see com.dormelio.net.EndpointCaller
 */
public interface EndpointTunnelImpl {
	/**
	 * Connect to a host through a proxy with this tunnelling method.
	 *
	 * @param   host		The name of the called host
	 * @param   port		The port of the called host
	 * @param   proxyHost	The name of the proxy
	 * @param   proxyPort	The port of the proxy
	 * @param   options		The tunnelling options (name to value
	 * 						Strings), or null for none
	 * @return  A connected Endpoint
	 * @throws  IOException	If the connection fails
	 */
	public Endpoint getInstance(String host, int port,
			String proxyHost, int proxyPort, HashMap options)
	throws IOException;
}
