package com.dormelio.net.direct;

import com.dormelio.net.ConnectionHandler;
import com.dormelio.net.ProxyEndpoint;

import java.util.LinkedList;

/**
 * The ConnectionHandler of protocol "Direct": it takes any connection
 * and hands it, as it is, to the EndpointListener's accept queue.
 *
 * @see com.dormelio.net.EndpointListener
 */
public class DirectConnectionHandler
	implements ConnectionHandler {
	/**
	 * @see com.dormelio.net.ConnectionHandler#isUniversal()
	 */
	public boolean isUniversal() {
		return true;
	}

	/**
	 * @see com.dormelio.net.ConnectionHandler#check(ProxyEndpoint)
	 */
	public boolean check(ProxyEndpoint ep) {
		return true;
	}

	/**
	 * @see com.dormelio.net.ConnectionHandler#accept(ProxyEndpoint, LinkedList)
	 */
	public void accept(ProxyEndpoint ep, LinkedList queue) {
		// Holding the queue's monitor is required for notifyAll. It wakes threads that wait on the
		// queue for an accepted endpoint.
		synchronized (queue) {
			queue.addLast(ep);
			queue.notifyAll();
		}
	}
}
