package com.dormelio.net.httpCommon;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.NetDebug;

import java.io.DataInputStream;
import java.io.IOException;

/**
 *	Handle HTTP response from JINX sessions.  This class is derived from <BR>
 *	AsyncHttpResponse().  It provides all the I/O for sending a HTTP response<BR>
 *	message back to an HTTP client.  It then can recieve and decode the HTTP response<BR>
 *	message and separate it into its individual components.  It only validates<BR>
 *	 for the initial response message format.<P>
 *
 *	Callbacks occur from AsyncHttpResponse after the header of the response message is<BR>
 *	read.
 */

public class NetHttpResponse extends AsyncHttpResponse
{
	/**
	 *	Create an unitialized instance of this class. The response can be
	 *	filled in later through one of the init methods.
	 */
	public NetHttpResponse()
	{
	}

	/**
	 *	Construct with the basic minimum HTTP response requirements.
	 *	@param	code	    the return code of the HTTP response request.
	 *	@param	message		the message status of the HTTP reponse request.
	 *	@param 	len		    number of bytes of data sent in the response.
	 *	@param	close 		whether the connection should be closed.
	 */
	public NetHttpResponse(int code, String message, int len, boolean close)
	{
		// Header dumping follows NetDebug.HTTP_HDR here as in every other constructor and init of
		// this class.
		init(code, message, len, close, 10, NetDebug.HTTP_HDR.show());
	}

	/**
	 *	Construct by reading the initial response request.
	 *	@param	istr	input stream given to us in the callback.
	 *	@exception	IOException	if anything goes wrong during read.
	 */
	public NetHttpResponse(DataInputStream istr)
		throws IOException
	{
		// The response header has been read from istr when the constructor returns; read failures
		// propagate as IOException.
		init(istr, NetDebug.HTTP_HDR.show());
	}

	/**
	 *	Construct by reading the response asynchronously.
	 *	@param	ep		the AsyncEndpoint to read from.
	 *	@param	lst		the listener which will be notified when data read.
	 */
	public NetHttpResponse(AsyncEndpoint ep, HttpResponseRecvListener lst)
	{
		// Fields are filled in only once the header has been read; the listener is notified when
		// data has been read.
		init(ep, lst);
	}

	/**
	 *	Initialize a HTTP response message with the basic requirements for the message.
	 *	@param	code	    the return code of the HTTP response request.
	 *	@param	message		the message status of the HTTP reponse request.
	 *	@param 	len		    number of bytes of data sent in the response.
	 *	@param	close 		whether the connection should be closed.
	 */
	public void init(int code, String message, int len, boolean close)
	{
		// Uses the same defaults as the matching constructor, so an instance created empty can be
		// set up later.
		init(code, message, len, close, 10, NetDebug.HTTP_HDR.show());
	}

	/**
	 *	Initialize this response message object by reading the connect response.
	 *	@param	istr	DataInputStream data is to be read from.
	 *	@exception	IOException	if anything goes wrong during read.
	 */
	public void init(DataInputStream istr) throws IOException
	{
		init(istr,NetDebug.HTTP_HDR.show());
	}

	/**
	 *	Initialize this response object by asynchronously reading the response.
	 *	@param	ep		the AsyncEndpoint to read from.
	 *	@param	lst		the listener which will be notified when data read.
	 */
	public void init(AsyncEndpoint ep, HttpResponseRecvListener lst)
	{
		init(ep, NetDebug.HTTP_HDR.show(),lst);
	}
}
