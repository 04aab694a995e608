package com.dormelio.net.httpCommon;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.NetDebug;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.StringTokenizer;

/**
 *	Handle HTTP requests from JINX sessions.  This class is derived from <BR>
 *	AsyncHttpRequest().  It provides all the I/O for receiving a HTTP request<BR>
 *	connection from an HTTP client.  It then decodes the HTTP request and<BR>
 *	separates it into its individual components.  This class only provides<BR>
 *	basic I/O using the HTTP protocol and it also generates a JINX<BR>
 *	specific error message if it discovers an unknown request.  It validates<BR>
 *	the request for only the initial request format.  The interpretation of<BR>
 *	each specific request is the responsibility of the programmer.  The class<BR>
 *	can also be used to format and send valid requests to someone else.<P>
 *
 *	Callbacks occur from AsyncHttpRequest for:  <OL>
 *	<LI>the receipt of a valid header specifying an operation exists to<BR>
 *	be described, performed, or returned from the http server.</LI>
 *	<LI>after all data requested has been read (or terminate if none).</LI>
 *	</OL>
 */
public class NetHttpRequest extends AsyncHttpRequest
{
	/**
	 * REQ_* values are indexes into REQUESTS, so this order and the array order must stay the
	 * same; validate() stores the matched index directly in req.
	 */
	public static final int REQ_NONE = -1;
	public static final int REQ_PING = 0;
	public static final int REQ_INIT = 1;
	public static final int REQ_JOIN = 2;
	public static final int REQ_READ = 3;
	public static final int REQ_WRITE = 4;
	public static final int REQ_DATA = 5;
	public static final int REQ_CLOSE = 6;

	/**
	 * Entries from REQ_JOIN on end in "/" because makePath appends the session and sequence
	 * directly after them; ping and init carry no numbers.
	 */
	public static final String[] REQUESTS =
	{
		"/jinx/ping",
		"/jinx/init",
		"/jinx/join/",
		"/jinx/read/",
		"/jinx/write/",
		"/jinx/data/",
		"/jinx/close/"
	};

	/**
	 * Holds the path part only, even when the request line carries an absolute URI.
	 */
	private String path = null;
	private int req = REQ_NONE;
	private int session = -1;
	private int sequence = 0;

	/**
	 *	Create an unitialized instance of this class. The request can be
	 *	filled in later through one of the init methods.
	 */
	public NetHttpRequest(){}

	/**
	 *	Construct with the basic minimum HTTP request starting requirements.
	 *	@param	to		the domain name of the target HTTP server.
	 *	@param	on		the port number of the target HTTP server.
	 *	@param	cmd		a HTTP operation identifier.
	 *	@param	req		the type of JINX request.
	 *	@param	sess	JINX session number (or -1 if appropriate).
	 *	@param	seq		JINX sequence number (or -1 if appropriate).
	 *	@param 	len		number of bytes of data in the request body.
	 *	@param	close 	whether the connection should be closed.
	 */
	public NetHttpRequest(String to, int on, int cmd, int req, int sess,
		int seq, int len, boolean close)
	{
		init(to, on, cmd, req, sess, seq,len, close);
	}

	/**
	 *	Construct with the basic minimum HTTP request starting requirements.
	 *	This version passes in the path parameter, so it can be used for
	 *	uncommon requests, such as proxy authentication.
	 *	@param	to		the domain name of the target HTTP server.
	 *	@param	on		the port number of the target HTTP server.
	 *	@param	cmd		a HTTP operation identifier.
	 *	@param	path	the path portion of the URI to use.
	 *	@param 	len		number of bytes of data in the request body.
	 *	@param	close 	whether the connection should be closed.
	 */
	public NetHttpRequest(String to, int on, int cmd, String path, int len,
		boolean close)
	{
		init(to, on, cmd, path, len, close);
	}

	/**
	 *	Construct by reading the initial connection request.
	 *	@param	istr	input stream given to us in the callback.
	 *	@exception	IOException	if anything goes wrong during read.
	 */
	public NetHttpRequest(DataInputStream istr) throws IOException
	{
		init(istr);
	}

	/**
	 *	Construct by reading the request asynchronously.
	 *	@param	ep		the AsyncEndpoint to read from.
	 *	@param	lst		the listener which will be notified when data read.
	 */
	public NetHttpRequest(AsyncEndpoint ep, HttpRequestRecvListener lst)
	{
		init(ep, lst);
	}


	/**
	 *	Initialize an Http request for a JINX request.  Requests after
	 *	REQ_INIT carry the session and sequence numbers in their path.
	 *	@param	to		the domain name of the target HTTP server.
	 *	@param	on		the port number of the target HTTP server.
	 *	@param	cmd		a HTTP operation identifier.
	 *	@param	req		the type of JINX request.
	 *	@param	sess	JINX session number (or -1 if appropriate).
	 *	@param	seq		JINX sequence number (or -1 if appropriate).
	 *	@param 	len		number of bytes of data in the request body.
	 *	@param	close 	whether the connection should be closed.
	 */
	public void init(String to, int on, int cmd, int req, int sess,
		int seq, int len, boolean close)
	{
		// req must be 0 to 6, since makePath indexes REQUESTS with it; REQ_NONE throws
		// ArrayIndexOutOfBoundsException.
		init(cmd,makeURI(cmd,to,on,makePath(req,sess,seq)),len,close,
				10,true,NetDebug.HTTP_HDR.show());
		path = makePath(req,sess,seq);
		// Runs after the superclass init because setup() reads length to decide on Content-Type.
		setup(req,sess,seq);
	}

	/**
	 *	Initialize an Http request for any general request.
	 *	@param	to		the domain name of the target HTTP server.
	 *	@param	on		the port number of the target HTTP server.
	 *	@param	cmd		a HTTP operation identifier.
	 *	@param	path	path part of URI to use.
	 *	@param 	len		number of bytes of data in the request body.
	 *	@param	close 	whether the connection should be closed.
	 */
	public void init(String to, int on, int cmd, String path, int len,
		boolean close)
	{
		init(cmd,makeURI(cmd,to,on,path),len,close,
				10,true,NetDebug.HTTP_HDR.show());
		this.path = path;
		// General requests have no JINX type, so session and sequence are both -1.
		setup(REQ_NONE,-1,-1);
	}

	/**
	 *	Initialize this request object by reading the connect request.
	 *	@param	istr	DataInputStream data is to be read from.
	 *	@param	hdr		whether we should dump all header lines read.
	 *	@exception	IOException	if anything goes wrong during read.
	 */
	public void init(DataInputStream istr, boolean hdr)
		throws IOException
	{
		super.init(istr,hdr);
		// Done right after the synchronous read so that an unknown path fails here rather than
		// when the caller uses the getters.
		validate();
	}

	/**
	 *	Initialize this request object by reading the connect request.
	 *	@param	istr	DataInputStream data is to be read from.
	 *	@exception	IOException	if anything goes wrong during read.
	 */
	public void init(DataInputStream istr)
		throws IOException
	{
		init(istr,NetDebug.HTTP_HDR.show());
	}

	/**
	 *	Initialize this request object by asynchronously reading the request.
	 *	@param	ep		the AsyncEndpoint to read from.
	 *	@param	lst		the listener which will be notified when data read.
	 */
	public void init(AsyncEndpoint ep, HttpRequestRecvListener lst)
	{
		init(ep, NetDebug.HTTP_HDR.show(),lst);
	}

	/**
	 *	Continue initialize HTTP request.
	 *	Do any common tasks after the request has been initialized.
	 *	@param	req		the type of JINX request.
	 *	@param	sess	JINX session number (or -1 if appropriate).
	 *	@param	seq		JINX sequence number (or -1 if appropriate).
	 */
	private void setup(int req, int sess, int seq)
	{
		this.req = req;
		this.session = sess;
		this.sequence = seq;
		// Set on every request built through init, whether JINX or general.
		setHeader("Cache-Control","no-store");
		// Only requests with a body get a Content-Type header.
		if (length > 0)
		{
			setHeader("Content-Type","image/jpeg");
		}
	}

	/**
	 *	Handle interpreting the header once it has been read.
	 *	Pull the session and sequence numbers out of the request, if one
	 *	exists.  This version performs the same processing as our superclass
	 *	and then validates the rest of the header.
	 *	@exception	IOException	if anything goes wrong.
	 */
	protected void evaluateHeaders()
		throws IOException
	{
		super.evaluateHeaders();
		// Asynchronous counterpart of the check in init(DataInputStream, boolean); an IOException
		// here rejects the received request.
		validate();
	}

	/**
	 *	Validate the request.
	 *	The parent class has already initialized us by reading the HTTP
	 *	request.  This method interprets the request as a JINX request.<BR>
	 *	- request type<BR>
	 *	- session number<BR>
	 *	- sequence number <BR>
	 *
	 *	@exception		IOException		if anything goes wrong during read.
	 */
	public void validate()
		throws IOException
	{
		// The request target is either a bare path ("/jinx/ping") or an absolute URL; for the
		// latter URL.getFile() yields the path plus any query.
		String token = super.getURI();
		if (token.startsWith("/"))
		{
			path = token;
		}
		else
		{
			try
			{
				URL url = new URL(token);
				path = url.getFile();
			}
			catch (MalformedURLException ex)
			{
				throw new IOException("Invalid URL in request: '"+token+"'");
			}
		}
		// Matching is by prefix and the first match wins, so "/jinx/read/12/3" gives req 3.
		for (int i=0; i<REQUESTS.length; i++)
		{
			if (path.startsWith(REQUESTS[i]))
			{
				req = i;
				// pull session and sequence tokens from the request path
				if (req > REQ_INIT)
				{
					StringTokenizer pathParser = null;
					String pathArgs = null;
					// Example: "/jinx/read/12/3" leaves "12/3", which splits into session 12 and
					// sequence 3.
					pathArgs = path.substring(REQUESTS[i].length());
					// StringTokenizer treats runs of "/" as one delimiter and skips a trailing
					// one, so "12//3/" parses the same as "12/3".
					pathParser = new StringTokenizer(pathArgs,"/");
					// pull session number
					if (! pathParser.hasMoreTokens())
					{
						throw new IOException("Unknown JINX request '"+path
								+ "'\n  Missing session.");
					}
					try
					{
						// parseInt accepts a leading sign, so negative session numbers pass; a
						// non-numeric token or one beyond int range fails.
						session = Integer.parseInt(pathParser.nextToken());
					}
					catch (Exception ex)
					{
						throw new IOException("Unknown JINX request '"+path
								+ "'\n  Invalid session.");
					}
					// pull sequence number
					if (! pathParser.hasMoreTokens())
					{
						throw new IOException("Unknown JINX request '"+path
								+ "'\n  Missing sequence.");
					}
					try
					{
						sequence = Integer.parseInt(pathParser.nextToken());
					}
					catch (Exception ex)
					{
						throw new IOException("Unknown JINX request '"+path
								+ "'\n  Invalid sequence.");
					}
					// look for garbage after end of request
					if ( pathParser.hasMoreTokens())
					{
						throw new IOException("Unknown JINX request '"+path
								+ "'\n  Garbage follows sequence.");
					}
				}
				break;
			}
		}
		// Reached with REQ_NONE when no entry of REQUESTS prefixed the path.
		if (req <0)
		{
			throw new IOException("Unknown JINX request '"+path + "'");
		}
	}

	/**
	 *	Format a component formatted URI for a request line.
	 *	@param	cmd		the HTTP request to issue.
	 *	@param	to		the domain name of the target HTTP server.
	 *	@param	on		the port number of the target HTTP server.
	 *	@param	path	the path component of the URI.
	 *	@return	String	The URI to use.
	 */
	private static String makeURI(int cmd,String to,int on, String path)
	{
		StringBuffer uri = new StringBuffer();
		// When cmd equals the value of REQ_READ the URI is just "host:port", with no scheme and no
		// path; HttpsEndpoint builds its proxy connect request this way with a null path.
		if (cmd != REQ_READ)
		{
			uri.append("http://");
		}
		if (to != null)
		{
			uri.append(to);
			uri.append(":");
			uri.append(on);
		}
		if (cmd != REQ_READ)
		{
			uri.append(path);
		}
		return(uri.toString());
	}

	/**
	 *	Format the path component of a request line.
	 *	@param	req		the type of JINX request.
	 *	@param	sess	JINX session number (or -1 if appropriate).
	 *	@param	seq		JINX sequence number (or -1 if appropriate).
	 *	@return	String	The path to use.
	 */
	private static String makePath(int req, int sess, int seq)
	{
		// req must be 0 to 6; REQ_NONE or any other value throws ArrayIndexOutOfBoundsException.
		String tmpPath = REQUESTS[req];
		if (req > REQ_INIT)
		{
			// Example: REQ_READ, session 12, sequence 3 gives "/jinx/read/12/3".
			tmpPath += sess + "/" + seq;
		}
		return(tmpPath);
	}

	/**
	 *	Return what the request is for.
	 *	@return		int		values are REQ_* above.
	 */
	public int getRequest()
	{
		return(req);
	}

	/**
	 *	Return the session number (or -1 if N/A).
	 *	@return		int			the JINX session number from the packet.
	 */
	public int getSession()
	{
		return(session);
	}

	/**
	 *	Return the sequence number (or -1 if N/A).
	 *	@return		int			the JINX sequence number from the packet.
	 */
	public int getSequence()
	{
		return(sequence);
	}

	/**
	 *	Get the full path from the request.
	 *	@return		String			the full path from the request.
	 */
	public String getPath()
	{
		return(path);
	}
}
