package com.dormelio.net;

import java.net.InetAddress;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Base of the async tunneling methods that {@link AsyncEndpointCaller}
 * loads by name: <code>com.dormelio.net.<i>method</i>.<i>Method</i>AsyncTunnelImpl</code>.
 */
public abstract class AsyncTunnelImpl {
	/**
	 * Get an endpoint whose beginConnect goes through the proxy.
	 *
	 * @param	proxyHost	The proxy host.
	 * @param	proxyPort	The proxy port.
	 * @param	options		The tunnel options, or null.
	 * @return	an unconnected endpoint.
	 */
	public abstract AsyncEndpoint getEndpoint(String proxyHost, int proxyPort, HashMap options);

	/**
	 * A threaded endpoint that connects through a blocking tunnel
	 * ({@link EndpointCaller#tunnel(String, int, String, int, String, String)}).
	 */
	protected static class TunnelEndpoint extends FilterAsyncEndpoint {
		private String method;
		private String proxyHost;
		private int proxyPort;
		private String options;

		/**
		 * @param	method		The tunneling method, e.g. "http".
		 * @param	proxyHost	The proxy host.
		 * @param	proxyPort	The proxy port.
		 * @param	options		The tunnel options, or null.
		 */
		public TunnelEndpoint(String method, String proxyHost, int proxyPort, HashMap options) {
			super(new ThreadedAsyncEndpoint());
			this.method = method;
			this.proxyHost = proxyHost;
			this.proxyPort = proxyPort;
			// The options are kept in the string form that beginTunnel takes.
			this.options = toOptionString(options);
		}

		/**
		 * Connect to the host through the proxy; the name is resolved there.
		 */
		public void beginConnect(String host, int port, AsyncIOListener lst) {
			// The cast relies on the constructor having wrapped a ThreadedAsyncEndpoint.
			ThreadedAsyncEndpoint threaded = (ThreadedAsyncEndpoint)real;

			// Recording the called host and port lets getCalledName and getCalledPort report them.
			threaded.setCalled(host, port);
			threaded.beginTunnel(host, port, proxyHost, proxyPort, method, options, lst);
		}

		/**
		 * Connect to the address through the proxy.
		 */
		public void beginConnect(InetAddress addr, int port, AsyncIOListener lst) {
			// The address is passed as literal text, so no new name lookup is needed to reach it.
			beginConnect(addr.getHostAddress(), port, lst);
		}

		/**
		 * @return the tunneling method
		 */
		public String getTunnelingMethod() {
			return method;
		}
	}

	// turn parsed options back into the "name=value,..." form
	private static String toOptionString(HashMap options) {
		// A null map stays null rather than becoming an empty string.
		if (options == null) {
			return null;
		}

		StringBuffer buf = new StringBuffer();
		Iterator i = options.entrySet().iterator();

		while (i.hasNext()) {
			Map.Entry e = (Map.Entry)i.next();

			// For example, {a=1, b=2} gives "a=1,b=2"; the order follows HashMap iteration, which
			// is not fixed.
			if (buf.length() > 0) {
				buf.append(',');
			}
			buf.append(e.getKey());
			buf.append('=');
			buf.append(e.getValue());
		}
		return buf.toString();
	}
}
