package com.dormelio.net.http;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncTunnelImpl;

import java.util.HashMap;

/**
 * Async tunneling method "http": a threaded endpoint over an HTTP tunnel.
 */
public class HttpAsyncTunnelImpl extends AsyncTunnelImpl {
	/**
	 * @see com.dormelio.net.AsyncTunnelImpl#getEndpoint(String, int, HashMap)
	 */
	public AsyncEndpoint getEndpoint(String proxyHost, int proxyPort, HashMap options) {
		// Each call returns a new TunnelEndpoint for method "http" with this proxy and these
		// options.
		return new TunnelEndpoint("http", proxyHost, proxyPort, options);
	}
}
