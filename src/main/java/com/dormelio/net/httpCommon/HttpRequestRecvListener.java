package com.dormelio.net.httpCommon;

import java.io.IOException;

/**
 *	Told when an AsyncHttpRequest read from an AsyncEndpoint has its
 *	header.  Any request body is still waiting on the endpoint.
 */
public interface HttpRequestRecvListener
{
	/**
	 *	The request header has been read and evaluated.
	 *	@param	req		the request.
	 */
	public void requestReceived(AsyncHttpRequest req);

	/**
	 *	Reading or evaluating the request failed.
	 *	@param	req		the request.
	 *	@param	iox		what went wrong.
	 */
	public void requestRecvFailed(AsyncHttpRequest req, IOException iox);
}
