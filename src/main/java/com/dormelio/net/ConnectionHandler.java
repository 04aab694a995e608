package com.dormelio.net;

import java.util.LinkedList;

/**
 * A ConnectionHandler recognizes one tunnelling protocol on connections
 * accepted by an EndpointListener. The listener loads the handler of
 * protocol <i>Proto</i> by name, as
 * <code>com.dormelio.net.</code><i>proto</i><code>.</code><i>Proto</i><code>ConnectionHandler</code>,
 * with its public no-argument constructor.
 *
 * @see com.dormelio.net.EndpointListener
 */
public interface ConnectionHandler {
	/**
	 * Tell whether this handler takes any connection at all, so that it
	 * must be asked last.
	 *
	 * @return  True if every connection passes check()
	 */
	public boolean isUniversal();

	/**
	 * Tell whether a new connection uses this handler's protocol. Any
	 * bytes read to decide must be pushed back onto the endpoint's
	 * PushbackInputStream.
	 *
	 * @param   ep			The newly accepted connection
	 * @return  True if this handler should accept it
	 */
	public boolean check(ProxyEndpoint ep);

	/**
	 * Take over a connection that passed check(). The Endpoint that it
	 * yields (the connection itself or an Endpoint tunnelled over it) is
	 * added to the end of the queue, synchronized on the queue, followed
	 * by queue.notifyAll(), which wakes EndpointListener.accept().
	 *
	 * @param   ep			The connection
	 * @param   queue		The listener's queue of accepted Endpoints
	 */
	public void accept(ProxyEndpoint ep, LinkedList queue);
}
