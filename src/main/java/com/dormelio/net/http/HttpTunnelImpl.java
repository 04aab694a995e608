package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointTunnelImpl;

import java.io.IOException;
import java.util.HashMap;

/**
 * The tunnelling method "http" of EndpointCaller.tunnel(): an HttpEndpoint
 * to the host through an HTTP tunnel gateway. Options: duplex=auto/half/full
 * and route=proxy/direct.
 *
 * @see com.dormelio.net.EndpointCaller
 */
public class HttpTunnelImpl implements EndpointTunnelImpl
{
	/**
	 * Connect to a host through the proxy with an HTTP tunnel.
	 *
	 * @param   host        the called host
	 * @param   port        the port of the called host
	 * @param   proxyHost   the proxy
	 * @param   proxyPort   the port of the proxy
	 * @param   options     the tunnel options, or null
	 * @return  the connected HttpEndpoint
	 * @throws  IOException if the connection fails
	 */
	public Endpoint getInstance(String host, int port, String proxyHost, int proxyPort, HashMap options)
	throws IOException
	{
		// Each call returns a new HttpEndpoint connected to the host. Failures of the connection
		// come out of this call as IOException, and the options go on as given, null included.
		return new HttpEndpoint(host, port, proxyHost, proxyPort, options);
	}
}
