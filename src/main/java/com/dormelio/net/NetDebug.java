package com.dormelio.net;

import java.util.StringTokenizer;

/**
 * Debug switches of the network classes. A switch is on when its name
 * is listed in the system property <code>com.dormelio.net.debug</code>
 * (comma separated, e.g. <code>HTTP,SSL</code>), and off otherwise.
 */
public class NetDebug {
	/** Name of the system property listing the switches that are on */
	private static final String PROPERTY = "com.dormelio.net.debug";

	/** SSL setup and secured sessions */
	public static final NetDebug SSL = new NetDebug("SSL");

	/** Checks for callers attempting SSL */
	public static final NetDebug SSL_CALLER = new NetDebug("SSL_CALLER");

	/** HTTP tunnel connections and sessions */
	public static final NetDebug HTTP = new NetDebug("HTTP");

	/** HTTP proxy authentication */
	public static final NetDebug HTTP_AUTH = new NetDebug("HTTP_AUTH");

	/** Parsing of proxy authentication headers */
	public static final NetDebug HTTP_AUTH_PARSE = new NetDebug("HTTP_AUTH_PARSE");

	/** HTTP message headers */
	public static final NetDebug HTTP_HDR = new NetDebug("HTTP_HDR");

	/** Opening and closing of connections */
	public static final NetDebug CONNECTIONS = new NetDebug("CONNECTIONS");

	/** Do not use NIO for asynchronous endpoints */
	public static final NetDebug ASYNC_NO_NIO = new NetDebug("ASYNC_NO_NIO");

	/** Do not fall back to threads for asynchronous endpoints */
	public static final NetDebug ASYNC_NO_THREAD = new NetDebug("ASYNC_NO_THREAD");

	/** State of this switch */
	private boolean enabled = false;

	/**
	 * Create a switch, on if the system property lists its name.
	 *
	 * @param   name		The name of the switch
	 */
	private NetDebug(String name) {
		// Read once per switch when the class loads. Setting the property later has no effect.
		String list = System.getProperty(PROPERTY);
		if (list != null) {
			StringTokenizer parser = new StringTokenizer(list, ",");
			while (parser.hasMoreTokens()) {
				// Names are trimmed and compared ignoring case, so " http ,ssl" turns on HTTP and
				// SSL. Unknown names are ignored.
				if (parser.nextToken().trim().equalsIgnoreCase(name)) {
					enabled = true;
				}
			}
		}
	}

	/**
	 * Tell whether debug output of this kind should be shown.
	 *
	 * @return  True if the switch is on
	 */
	public boolean show() {
		// show and isEnabled give the same result.
		return enabled;
	}

	/**
	 * Tell whether this switch is on.
	 *
	 * @return  True if the switch is on
	 */
	public boolean isEnabled() {
		return enabled;
	}
}
