package com.dormelio.net.direct;

import com.dormelio.net.AsyncConnectionHandler;
import com.dormelio.net.AsyncConnectionListener;
import com.dormelio.net.AsyncEndpoint;

/**
 * Async protocol "direct": takes any connection and hands it to the
 * listener as it is.
 */
public class DirectAsyncConnectionHandler implements AsyncConnectionHandler {
	/**
	 * @return true: any connection is direct
	 */
	public boolean isUniversal() {
		return true;
	}

	/**
	 * @see com.dormelio.net.AsyncConnectionHandler#process(AsyncEndpoint, AsyncConnectionListener)
	 */
	public void process(AsyncEndpoint aep, AsyncConnectionListener lst) {
		// The endpoint goes to the listener on the calling thread, unchanged and unchecked.
		lst.asyncAccept(aep);
	}

	/**
	 * Does nothing: a universal handler is last in the chain.
	 */
	public void setNext(AsyncConnectionHandler next) {
	}
}
