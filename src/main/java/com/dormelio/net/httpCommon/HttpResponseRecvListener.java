package com.dormelio.net.httpCommon;

import java.io.IOException;

/**
 *	Told when an AsyncHttpResponse read from an AsyncEndpoint has its
 *	header.  Any response body is still waiting on the endpoint.
 */
public interface HttpResponseRecvListener
{
	/**
	 *	The response header has been read and evaluated.
	 *	@param	resp	the response.
	 */
	public void responseReceived(AsyncHttpResponse resp);

	/**
	 *	Reading or evaluating the response failed.
	 *	@param	resp	the response.
	 *	@param	iox		what went wrong.
	 */
	public void responseRecvFailed(AsyncHttpResponse resp, IOException iox);
}
