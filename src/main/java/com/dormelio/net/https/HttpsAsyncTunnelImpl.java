package com.dormelio.net.https;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncTunnelImpl;

import java.util.HashMap;

/**
 * Async tunneling method "https": a threaded endpoint over an HTTPS
 * CONNECT through a proxy.
 */
public class HttpsAsyncTunnelImpl extends AsyncTunnelImpl {
	/**
	 * @see com.dormelio.net.AsyncTunnelImpl#getEndpoint(String, int, HashMap)
	 */
	public AsyncEndpoint getEndpoint(String proxyHost, int proxyPort, HashMap options) {
		// Each call makes a new endpoint, given the options map as it is.
		return new TunnelEndpoint("https", proxyHost, proxyPort, options);
	}
}
