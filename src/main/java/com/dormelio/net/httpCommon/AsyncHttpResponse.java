package com.dormelio.net.httpCommon;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.util.HttpResponse;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 *	Base of an HTTP response: the status line and the header lines.
 *	A response is either built through init(code, message, ...) and sent
 *	to a DataOutputStream or an AsyncEndpoint, or read from a
 *	DataInputStream or an AsyncEndpoint.  Only the header is read or
 *	sent; the body is left to the caller.  Responses are HTTP/1.0 and
 *	keep the connection alive unless it is to be closed.
 */
public abstract class AsyncHttpResponse implements HttpResponse
{
	/**
	 * Stays 0 until init sets it or a read is evaluated; evaluate() keeps it at 0 if the status
	 * line is rejected.
	 */
	private int code = 0;
	private String message = null;
	private int length = 0;
	private int version = 10;
	private boolean done = false;
	private HttpResponseRecvListener recvListener = null;
	private HttpResponseSendListener sendListener = null;

	/** Reads and holds the header, and is told when an asynchronous send is done. */
	private AsyncHttpRequest.Header header = new AsyncHttpRequest.Header()
	{
		void evaluate()
			throws IOException
		{
			AsyncHttpResponse.this.evaluate();
		}

		void complete()
		{
			// Uses the listener stored by the latest init(AsyncEndpoint, ...).
			recvListener.responseReceived(AsyncHttpResponse.this);
		}

		void failed(IOException iox)
		{
			recvListener.responseRecvFailed(AsyncHttpResponse.this, iox);
		}

		public void writeComplete(AsyncIORequest req)
		{
			try
			{
				// finishRequest throws if the write failed, so each send reports exactly one of
				// responseSendFailed or responseSent.
				req.finishRequest();
			}
			catch (IOException iox)
			{
				sendListener.responseSendFailed(AsyncHttpResponse.this, iox);
				return;
			}
			sendListener.responseSent(AsyncHttpResponse.this);
		}
	};

	/**
	 *	Build a response to be sent.
	 *	@param	code	the status code.
	 *	@param	message	the status message.
	 *	@param	len		number of bytes of data in the response body.
	 *	@param	close	whether the connection is closed after the response.
	 *	@param	version	the HTTP version times ten (10 is HTTP/1.0).
	 *	@param	hdr		whether to dump the header when it is sent.
	 */
	public void init(int code, String message, int len, boolean close, int version,
		boolean hdr)
	{
		header.clear(hdr);
		this.code = code;
		this.message = message;
		this.length = len;
		// Kept equal to the Connection header sent below, so isDone() agrees with what the peer is
		// told.
		this.done = close;
		// The status line is the version text, the code and the message, e.g. code 404 with
		// message "Not Found".
		header.start = AsyncHttpRequest.Header.version(version) + " " + code + " " + message;
		header.set("Content-Length", String.valueOf(len));
		header.set("Connection", close ? "close" : "keep-alive");
	}

	/**
	 *	Read a response header from a stream; the body stays in the stream.
	 *	@param	istr	the stream to read.
	 *	@param	hdr		whether to dump the header lines read.
	 *	@exception	IOException	if reading fails or the response is invalid.
	 */
	public void init(DataInputStream istr, boolean hdr)
		throws IOException
	{
		header.clear(hdr);
		header.read(istr);
	}

	/**
	 *	Read a response header asynchronously.  Bytes read past the header
	 *	are pushed back to the endpoint, then the listener is called.
	 *	@param	ep		the endpoint to read from.
	 *	@param	hdr		whether to dump the header lines read.
	 *	@param	lst		the listener told when the header is read.
	 */
	public void init(AsyncEndpoint ep, boolean hdr, HttpResponseRecvListener lst)
	{
		header.clear(hdr);
		recvListener = lst;
		header.read(ep);
	}

	/**
	 *	Split the status line, then evaluate the headers.
	 */
	private void evaluate()
		throws IOException
	{
		header.show(this, "init");
		String line = header.start;
		// Only the first two spaces split the line, so a message may hold spaces. Given "HTTP/1.1
		// 200 OK", sp1 is 8 and sp2 is 12.
		int sp1 = line.indexOf(' ');
		int sp2 = line.indexOf(' ', sp1 + 1);
		// Tested before any substring, since substring(0, -1) would throw an unchecked exception
		// instead of an IOException.
		if (sp1 < 0)
		{
			throw new IOException("Invalid HTTP status line: '" + line + "'");
		}
		version = AsyncHttpRequest.Header.parseVersion(line.substring(0, sp1));
		try
		{
			// With no second space, as in "HTTP/1.1 204", the whole rest is the code and the
			// message is "".
			code = Integer.parseInt(sp2 < 0 ? line.substring(sp1 + 1) : line.substring(sp1 + 1, sp2));
		}
		catch (NumberFormatException ex)
		{
			throw new IOException("Invalid HTTP status line: '" + line + "'");
		}
		message = sp2 < 0 ? "" : line.substring(sp2 + 1);
		// Runs after version is set, because closes(version) in evaluateHeaders depends on it.
		evaluateHeaders();
	}

	/**
	 *	Handle the headers once they have been read.  This version takes
	 *	the body length from Content-Length and whether the connection
	 *	closes from the version and the Connection headers.
	 *	@exception	IOException	if a header is invalid.
	 */
	protected void evaluateHeaders()
		throws IOException
	{
		length = header.contentLength();
		done = header.closes(version);
	}

	/**
	 *	Send the response header.
	 *	@param	out		the stream to write to.
	 *	@exception	IOException	if writing fails.
	 */
	public void send(DataOutputStream out)
		throws IOException
	{
		header.send(this, out);
	}

	/**
	 *	Send the response header asynchronously.  The listener is told when
	 *	it is written or when writing fails, possibly before this returns.
	 *	@param	ep		the endpoint to write to.
	 *	@param	lst		the listener.
	 */
	public void send(AsyncEndpoint ep, HttpResponseSendListener lst)
	{
		byte[] data = header.bytes();

		header.show(this, "send");
		// Set before the write starts, because the write may complete and call
		// header.writeComplete before beginWriteFully returns.
		sendListener = lst;
		try
		{
			// false means the write is pending and header.writeComplete reports it; true means it
			// was written at once and is reported here.
			if (! ep.beginWriteFully(data, 0, data.length, header))
			{
				return;
			}
		}
		catch (IOException iox)
		{
			lst.responseSendFailed(this, iox);
			return;
		}
		lst.responseSent(this);
	}

	/**
	 *	Get the status code.
	 *	@return	int		the code.
	 */
	public int getCode()
	{
		return(code);
	}

	/**
	 *	Get the status message.
	 *	@return	String	the message.
	 */
	public String getMessage()
	{
		return(message);
	}

	/**
	 *	Get the number of bytes in the response body.
	 *	@return	int		the Content-Length (0 if none).
	 */
	public int getLength()
	{
		return(length);
	}

	/**
	 *	Tell whether the connection closes after this response.
	 *	@return	boolean	whether the connection is done.
	 */
	public boolean isDone()
	{
		return(done);
	}

	/**
	 *	Get a header, ignoring case.  Several headers of the name are
	 *	joined with commas.
	 *	@param	name	the header name.
	 *	@return	String	the value, or null if there is none.
	 */
	public String getHeader(String name)
	{
		return(header.get(name));
	}

	/**
	 *	Set the context shown with this response, such as the peer address.
	 *	@param	context	the context text.
	 */
	public void setContext(String context)
	{
		header.context = context;
	}

	/**
	 *	Give the status line, after the context if one is set.
	 *	@return	String	the text.
	 */
	public String toString()
	{
		return header.toString();
	}
}
