package com.dormelio.net.httpCommon;

import java.io.IOException;

/**
 *	Told when an AsyncHttpResponse sent to an AsyncEndpoint has been
 *	written.  Only the header is sent; the body is up to the caller.
 */
public interface HttpResponseSendListener
{
	/**
	 *	The response header has been written.
	 *	@param	resp	the response.
	 */
	public void responseSent(AsyncHttpResponse resp);

	/**
	 *	Writing the response header failed.
	 *	@param	resp	the response.
	 *	@param	iox		what went wrong.
	 */
	public void responseSendFailed(AsyncHttpResponse resp, IOException iox);
}
