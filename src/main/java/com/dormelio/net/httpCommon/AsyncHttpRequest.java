package com.dormelio.net.httpCommon;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOAdapter;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.StringTokenizer;

/**
 *	Base of an HTTP request: the request line and the header lines.
 *	A request is either built through init(cmd, uri, ...) and sent to a
 *	DataOutputStream, or read from a DataInputStream or, asynchronously,
 *	from an AsyncEndpoint.  Only the header is read or sent; the body is
 *	left to the caller.  Requests are HTTP/1.0 and ask for keep-alive
 *	unless the connection is to be closed.
 */
public abstract class AsyncHttpRequest
{
	/** The HTTP methods, indexed by getMethod(). */
	public static final String[] COMMANDS =
	{
		"POST",
		"GET",
		"HEAD",
		"CONNECT"
	};

	/** Number of bytes in the request body (Content-Length). */
	protected int length = 0;

	/**
	 * method is -1 for an unknown or unparsed method. version is the HTTP version times ten.
	 */
	private int method = -1;
	private String uri = null;
	private int version = 10;
	private boolean done = false;
	private HttpRequestRecvListener listener = null;

	private Header header = new Header()
	{
		void evaluate()
			throws IOException
		{
			AsyncHttpRequest.this.evaluate();
		}

		void complete()
		{
			// listener is set only by the asynchronous init, the only path that reaches complete
			// and failed.
			listener.requestReceived(AsyncHttpRequest.this);
		}

		void failed(IOException iox)
		{
			listener.requestRecvFailed(AsyncHttpRequest.this, iox);
		}
	};

	/**
	 *	Build a request to be sent.
	 *	@param	cmd		the method, an index in COMMANDS.
	 *	@param	uri		the request URI.
	 *	@param	len		number of bytes of data in the request body.
	 *	@param	close	whether the connection is closed after the request.
	 *	@param	version	the HTTP version times ten (10 is HTTP/1.0).
	 *	@param	proxy	whether to add a Proxy-Connection header too.
	 *	@param	hdr		whether to dump the header when it is sent.
	 */
	public void init(int cmd, String uri, int len, boolean close, int version,
		boolean proxy, boolean hdr)
	{
		// A request that asks for close is marked done at once.
		String conn = close ? "close" : "keep-alive";

		header.clear(hdr);
		this.method = cmd;
		this.uri = uri;
		this.length = len;
		this.done = close;
		// cmd must be a valid COMMANDS index. POST with uri "/t" gives "POST /t HTTP/1.0".
		header.start = COMMANDS[cmd] + " " + uri + " " + Header.version(version);
		// Content-Length is always sent, "0" for an empty body.
		header.set("Content-Length", String.valueOf(len));
		header.set("Connection", conn);
		if (proxy)
		{
			header.set("Proxy-Connection", conn);
		}
	}

	/**
	 *	Read a request header from a stream; the body stays in the stream.
	 *	@param	istr	the stream to read.
	 *	@param	hdr		whether to dump the header lines read.
	 *	@exception	IOException	if reading fails or the request is invalid.
	 */
	public void init(DataInputStream istr, boolean hdr)
		throws IOException
	{
		header.clear(hdr);
		header.read(istr);
	}

	/**
	 *	Read a request header asynchronously.  Bytes read past the header
	 *	are pushed back to the endpoint, then the listener is called.
	 *	@param	ep		the endpoint to read from.
	 *	@param	hdr		whether to dump the header lines read.
	 *	@param	lst		the listener told when the header is read.
	 */
	public void init(AsyncEndpoint ep, boolean hdr, HttpRequestRecvListener lst)
	{
		header.clear(hdr);
		listener = lst;
		header.read(ep);
	}

	/**
	 *	Split the request line, then evaluate the headers.
	 */
	private void evaluate()
		throws IOException
	{
		header.show(this, "init");
		StringTokenizer parser = new StringTokenizer(header.start, " ");
		// Exactly three tokens are needed, so a line without a version or a URI with a space is
		// refused.
		if (parser.countTokens() != 3)
		{
			throw new IOException("Invalid HTTP request line: '" + header.start + "'");
		}
		String cmd = parser.nextToken();
		// An unknown method is not an error; it leaves -1.
		method = -1;
		for (int i = 0; i < COMMANDS.length; i++)
		{
			if (COMMANDS[i].equalsIgnoreCase(cmd))
			{
				method = i;
			}
		}
		uri = parser.nextToken();
		version = Header.parseVersion(parser.nextToken());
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
	 *	Send the request header.
	 *	@param	out		the stream to write to.
	 *	@exception	IOException	if writing fails.
	 */
	public void send(DataOutputStream out)
		throws IOException
	{
		header.send(this, out);
	}

	/**
	 *	Get the method.
	 *	@return	int		index in COMMANDS, or -1 for an unknown method.
	 */
	public int getMethod()
	{
		return(method);
	}

	/**
	 *	Get the request URI.
	 *	@return	String	the URI as in the request line.
	 */
	public String getURI()
	{
		return(uri);
	}

	/**
	 *	Get the number of bytes in the request body.
	 *	@return	int		the Content-Length (0 if none).
	 */
	public int getLength()
	{
		return(length);
	}

	/**
	 *	Tell whether the connection closes after this request.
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
	 *	Set a header, replacing any of the same name (ignoring case).
	 *	@param	name	the header name.
	 *	@param	value	the value.
	 */
	public void setHeader(String name, String value)
	{
		header.set(name, value);
	}

	/**
	 *	Set the context shown with this request, such as the peer address.
	 *	@param	context	the context text.
	 */
	public void setContext(String context)
	{
		header.context = context;
	}

	/**
	 *	Give the request line, after the context if one is set.
	 *	@return	String	the text.
	 */
	public String toString()
	{
		return header.toString();
	}

	/**
	 *	The start line and the header lines of an HTTP message, kept in
	 *	the order they were set or read.  They are read from a stream, or
	 *	from an AsyncEndpoint a chunk at a time, pushing back what follows
	 *	them.  Used by AsyncHttpResponse too.
	 */
	abstract static class Header extends AsyncIOAdapter
	{
		/** The most bytes a header may take; a longer one is refused. */
		static final int MAX_HEADER = 64 * 1024;

		/** The first line of the message. */
		String start = null;
		/** Shown before the header when it is dumped. */
		String context = null;

		private boolean show = false;
		private ArrayList<String> names = new ArrayList<String>();
		private ArrayList<String> values = new ArrayList<String>();
		/** Bytes of the header read so far. */
		private int size = 0;

		/** State of an asynchronous read. */
		private AsyncEndpoint ep = null;
		private byte[] buf = null;
		private int len = 0;
		private int lineStart = 0;

		/** Called when the whole header is read: split the start line, evaluate the headers. */
		abstract void evaluate()
			throws IOException;

		/** Called when an asynchronous read has read and evaluated the header. */
		abstract void complete();

		/** Called when an asynchronous read, or the evaluation after it, fails. */
		abstract void failed(IOException iox);

		/** Empty the header; hdr tells whether to dump it when read or sent. */
		void clear(boolean hdr)
		{
			show = hdr;
			start = null;
			size = 0;
			names.clear();
			values.clear();
		}

		void show(Object src, String method)
		{
			if (show)
			{
				// trim() drops the final CR LF pairs from the dump.
				Debug.message(src, method, (context == null ? "" : context + ": ") + format().trim());
			}
		}

		void send(Object src, DataOutputStream out)
			throws IOException
		{
			show(src, "send");
			out.write(bytes());
			out.flush();
		}

		public String toString()
		{
			return (context == null ? "" : context + " ") + start;
		}

		String get(String name)
		{
			StringBuffer value = null;
			for (int i = 0; i < names.size(); i++)
			{
				// Matching ignores case. "Accept: a" and "accept: b" give "a, b".
				if (name.equalsIgnoreCase(names.get(i)))
				{
					if (value == null)
					{
						value = new StringBuffer();
					}
					else
					{
						value.append(", ");
					}
					value.append(values.get(i));
				}
			}
			return value == null ? null : value.toString();
		}

		void set(String name, String value)
		{
			for (int i = 0; i < names.size(); i++)
			{
				if (name.equalsIgnoreCase(names.get(i)))
				{
					// Only the first header of the name is replaced. Later ones read from the wire
					// stay, and get still joins them.
					values.set(i, value);
					return;
				}
			}
			names.add(name);
			values.add(value);
		}

		/**
		 *	Take one line read: the first is the start line, the next ones
		 *	headers.  Empty lines before the start line are skipped.
		 *	@return	boolean	true at the empty line that ends the header.
		 */
		boolean addLine(String line)
			throws IOException
		{
			if (line.length() == 0)
			{
				// Blank lines before the start line are skipped. After it, a blank line ends the
				// header.
				return start != null;
			}
			if (start == null)
			{
				start = line;
				return false;
			}
			int colon = line.indexOf(':');
			// A colon at index 0 would give an empty name, so it is refused like a missing colon.
			if (colon <= 0)
			{
				throw new IOException("Invalid HTTP header line: '" + line + "'");
			}
			names.add(line.substring(0, colon).trim());
			values.add(line.substring(colon + 1).trim());
			return false;
		}

		/** Read the header from a stream, up to and with the empty line, and evaluate it. */
		void read(DataInputStream in)
			throws IOException
		{
			StringBuffer line = new StringBuffer();
			while (true)
			{
				int c = in.read();
				if (c < 0)
				{
					throw new EOFException();
				}
				// Every byte counts, CR and LF too, across all lines, so the whole header is
				// limited to 65536 bytes.
				if (++size > MAX_HEADER)
				{
					throw new IOException("HTTP header too long");
				}
				if (c != '\n')
				{
					// Each byte becomes one char, as ISO-8859-1 does on the asynchronous path.
					line.append((char) c);
					continue;
				}
				int n = line.length();
				// A lone LF ends a line as well as CR LF.
				if ((n > 0) && (line.charAt(n - 1) == '\r'))
				{
					line.setLength(n - 1);
				}
				if (addLine(line.toString()))
				{
					evaluate();
					return;
				}
				line.setLength(0);
			}
		}

		/** Start reading the header from an endpoint. */
		void read(AsyncEndpoint ep)
		{
			this.ep = ep;
			// The buffer is kept and reused; it may have grown in an earlier read.
			if (buf == null)
			{
				buf = new byte[512];
			}
			len = 0;
			lineStart = 0;
			// Scanning zero bytes just issues the first read.
			more(0);
		}

		public void readComplete(AsyncIORequest req)
		{
			int n;
			try
			{
				n = req.finishRequest();
			}
			catch (IOException iox)
			{
				failed(iox);
				return;
			}
			more(n);
		}

		/** Take n more bytes read, then read on until the header is complete. */
		private void more(int n)
		{
			try
			{
				while (true)
				{
					// End of stream before the blank line is a failure.
					if (n < 0)
					{
						throw new EOFException();
					}
					if (scan(n))
					{
						break;
					}
					if (len == buf.length)
					{
						makeRoom();
					}
					// A result of 0 means the read is pending; readComplete resumes here with its
					// count.
					n = ep.beginRead(buf, len, buf.length - len, this);
					if (n == 0)
					{
						return;
					}
				}
				// complete is called only after evaluate succeeds, so a request gets either
				// complete or failed, never both.
				evaluate();
			}
			catch (IOException iox)
			{
				failed(iox);
				return;
			}
			complete();
		}

		/**
		 *	Look for whole lines in the n bytes just read.  At the end of
		 *	the header the bytes after it are pushed back to the endpoint.
		 */
		private boolean scan(int n)
			throws IOException
		{
			// Only the n new bytes from len on are scanned, so each byte is counted once against
			// MAX_HEADER.
			int end = len + n;
			for (int i = len; i < end; i++)
			{
				if (++size > MAX_HEADER)
				{
					throw new IOException("HTTP header too long");
				}
				if (buf[i] != '\n')
				{
					continue;
				}
				int e = i;
				// The CR check stays inside the line, so an empty line that is only LF does not
				// look back into the previous one.
				if ((e > lineStart) && (buf[e - 1] == '\r'))
				{
					e--;
				}
				boolean last = addLine(new String(buf, lineStart, e - lineStart,
						StandardCharsets.ISO_8859_1));
				lineStart = i + 1;
				if (last)
				{
					if (end > lineStart)
					{
						// Bytes after the blank line belong to the body and are pushed back for
						// the caller to read from the endpoint.
						ep.unread(buf, lineStart, end - lineStart);
					}
					return true;
				}
			}
			// An unfinished line stays in buf between lineStart and len until more bytes come.
			len = end;
			return false;
		}

		/** Drop the lines already taken from the buffer, or grow it. */
		private void makeRoom()
		{
			// Consumed lines are dropped first. The buffer doubles, 512 to 1024 and so on, only
			// when one unfinished line fills it.
			if (lineStart > 0)
			{
				System.arraycopy(buf, lineStart, buf, 0, len - lineStart);
				len -= lineStart;
				lineStart = 0;
			}
			else
			{
				byte[] b = new byte[buf.length * 2];
				System.arraycopy(buf, 0, b, 0, len);
				buf = b;
			}
		}

		/** The header as sent, lines ended by CR LF, with the empty line. */
		String format()
		{
			StringBuffer text = new StringBuffer();
			text.append(start).append("\r\n");
			for (int i = 0; i < names.size(); i++)
			{
				text.append(names.get(i)).append(": ").append(values.get(i)).append("\r\n");
			}
			text.append("\r\n");
			return text.toString();
		}

		byte[] bytes()
		{
			return format().getBytes(StandardCharsets.ISO_8859_1);
		}

		/** The Content-Length, 0 if there is none. */
		int contentLength()
			throws IOException
		{
			String value = get("Content-Length");
			if (value == null)
			{
				return 0;
			}
			try
			{
				return Integer.parseInt(value);
			}
			catch (NumberFormatException ex)
			{
				throw new IOException("Invalid Content-Length: '" + value + "'");
			}
		}

		/**
		 *	Whether the connection closes after the message: HTTP/1.1 and
		 *	later keep it unless told "close", HTTP/1.0 closes it unless
		 *	told "keep-alive" (in Connection or Proxy-Connection).
		 */
		boolean closes(int version)
		{
			// A missing header adds the text "null", which contains neither word. "close" in
			// either header wins over "keep-alive".
			String conn = (get("Connection") + "," + get("Proxy-Connection")).toLowerCase();
			if (conn.indexOf("close") >= 0)
			{
				return true;
			}
			// HTTP/1.0 with no keep-alive closes; HTTP/1.1 with none stays open.
			return (version < 11) && (conn.indexOf("keep-alive") < 0);
		}

		/** Turn "HTTP/1.1" into 11. */
		static int parseVersion(String text)
			throws IOException
		{
			int dot = text.indexOf('.');
			// There must be a digit before the dot, so "HTTP/1.1" gives 11 and "HTTP/2" is
			// refused.
			if (text.startsWith("HTTP/") && (dot > 5))
			{
				try
				{
					return Integer.parseInt(text.substring(5, dot)) * 10
						+ Integer.parseInt(text.substring(dot + 1));
				}
				catch (NumberFormatException ex)
				{
				}
			}
			throw new IOException("Invalid HTTP version: '" + text + "'");
		}

		/** Turn 10 into "HTTP/1.0". */
		static String version(int version)
		{
			// This holds only for a minor version below 10; 11 gives "HTTP/1.1".
			return "HTTP/" + (version / 10) + "." + (version % 10);
		}
	}
}
