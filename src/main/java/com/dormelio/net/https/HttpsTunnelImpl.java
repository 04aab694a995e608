package com.dormelio.net.https;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointTunnelImpl;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tunnelling method "https" of EndpointCaller.tunnel(): an
 * HttpsEndpoint, a connection to the host made with CONNECT through the
 * proxy.
 *
 * @see com.dormelio.net.EndpointCaller
 */
public class HttpsTunnelImpl implements EndpointTunnelImpl
{
	/**
	 * Connect to a host through the proxy with a CONNECT request.
	 *
	 * @param   host        the called host
	 * @param   port        the port of the called host
	 * @param   proxyHost   the proxy
	 * @param   proxyPort   the port of the proxy
	 * @param   options     the tunnel options, or null
	 * @return  the connected HttpsEndpoint
	 * @throws  IOException if the connection fails
	 */
	public Endpoint getInstance(String host, int port, String proxyHost, int proxyPort, HashMap options)
	throws IOException
	{
		// Each call makes a new HttpsEndpoint, which is returned already connected, so a proxy or
		// CONNECT failure surfaces here as the IOException.
		return new HttpsEndpoint(host, port, proxyHost, proxyPort, options);
	}
}
