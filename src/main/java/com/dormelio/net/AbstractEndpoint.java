package com.dormelio.net;

/**
 * Base class of Endpoint implementations, holding what they share.
 *
 * @see com.dormelio.net.Endpoint
 */
public abstract class AbstractEndpoint
	implements Endpoint {
	/**
	 * The duplex mode of most endpoints is fixed by their connection, so
	 * this ignores the call; endpoints that let the user choose override it.
	 *
	 * @see com.dormelio.net.Endpoint#setFullDuplex(boolean)
	 */
	public void setFullDuplex(boolean full) {
	}
}
