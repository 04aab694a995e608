package com.dormelio.net.https;

import com.dormelio.net.NetDebug;
import com.dormelio.net.ProxyEndpoint;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.net.httpCommon.ProxyAuthenticator;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.HashMap;

/**
 *	Handle connection to a Https server.  This endpoint is used to connect
 *	HTTPS servers through a proxy, which is not involved in release of keys or
 *	in the encryption.<P>
 *	A socket to the proxy is opened and a connect request for the target
 *	is sent, answering any proxy authentication requests on the way.
 *	Sending data afterwards is inherited from <i>ProxyEndpoint</i>.
 *
 *	<P>
 *	@see	com.dormelio.net.ProxyEndpoint
 */

public class HttpsEndpoint extends ProxyEndpoint
{
	/** Next fresh number to use when generating log messages. */
	private static int connectSeq = 1;

	/** Object to synchronized access to sequence number of. */
	private static Object seqLock = new Object();

	private I18n i18n = new I18n(this);

	/** Name of the fully-qualified target HTTP server name to contact. */
	private String targetHost = null;
	/** Port number on which to contact the target HTTP server. */
	private int targetPort = 443;
	/** Name of the fully-qualified proxy HTTP server name to contact. */
	private String proxyHost = null;
	/** Resolved address of the proxy server. */
	private InetAddress proxyAddr = null;
	/** Port number on which to contact the proxy HTTP server. */
	private int proxyPort = 80;
	/** Handler for responding to proxy authentication requests. */
	private ProxyAuthenticator proxy = new ProxyAuthenticator();

	/** Current connection number for connection. */
	private int seq = 0;

	/**
	 *	Open a new server connection with the specified proxy host and port.
	 *	@param	targetHost	the domain portion of the URL.
	 *	@param	targetPort	the port number from the URL.
	 *	@param	proxyHost	the proxy host name.
	 *	@param	proxyPort	the proxy port number.
	 *	@param	options         set of options to apply.
	 *	@throws	UnknownHostException	if host cannot be resolved.
	 *	@throws	IOException			if cannot open input
	 *			or output stream to the remote host.
	 */
	public HttpsEndpoint(String targetHost, int targetPort,
			String proxyHost, int proxyPort, HashMap options)
			throws UnknownHostException, IOException
	{
		// The socket goes to the proxy; the target is reached only through the connect request
		// sent in init().
		super(new Socket(proxyHost,proxyPort));
		// connectSeq is shared by all instances; the lock gives concurrent constructors distinct
		// numbers for log messages.
		synchronized (seqLock)
		{
			seq = connectSeq++;
		}
		if (NetDebug.HTTP_AUTH.show())
		{
			Debug.message(this,"<init>",seq
					+": connecting to "+proxyHost+":" + proxyPort);
		}
		this.proxyHost = proxyHost;
		// Resolved once so that reconnects in init() reach the same proxy address.
		proxyAddr = InetAddress.getByName(proxyHost);
		this.proxyPort = proxyPort;
		this.targetHost = targetHost;
		this.targetPort = targetPort;
		try
		{
			init();
		}
		catch (IOException ex)
		{
			// A failed handshake closes the proxy socket before the exception reaches the caller.
			closeForce();
			throw ex;
		}
	}

	/**
	 *	Open a new server connection with the specified proxy host and port.
         *      This method accepts ready-made InetAddress'es.
	 *	@param	targetAddr	the resolved target host.
	 *	@param	targetPort	the port number from the URL.
	 *	@param	proxyAddr	the resolved proxy host.
	 *	@param	proxyPort	the proxy port number.
	 *	@param	options		Misc option set to apply.
	 *	@throws	IOException		if cannot open input
	 *			or output stream to the remote host.
	 */
	public HttpsEndpoint(InetAddress targetAddr, int targetPort,
			InetAddress proxyAddr, int proxyPort, HashMap options)
			throws IOException
	{
		super(new Socket(proxyAddr,proxyPort));
		synchronized (seqLock)
		{
			seq = connectSeq++;
		}
		if (NetDebug.HTTP_AUTH.show())
		{
			Debug.message(this,"<init>",seq
					+": connecting to "+proxyAddr+":" + proxyPort);
		}
		// The target is named by its literal address, which then appears in the request URI and
		// the Host header.
		this.targetHost = targetAddr.getHostAddress();
		this.targetPort = targetPort;
		this.proxyAddr = proxyAddr;
		this.proxyPort = proxyPort;
		try
		{
			init();
		}
		catch (IOException ex)
		{
			closeForce();
			throw ex;
		}
	}

	/**
	 *	Initialize the socket connection by connecting to the proxy with
	 *	the required Http connect request.
	 *	@exception	IOException				if cannot open input or output
	 *			stream to the remote host, or the proxy refuses.
	 */
	private void init()
			throws IOException
	{
		boolean reconnect = false;
		boolean established = false;
		// The local socket and streams may be replaced inside the loop; setSocket keeps the
		// superclass on the current one.
		Socket s = getSocket();
		DataInputStream istr = new DataInputStream(s.getInputStream());
		DataOutputStream ostr = new DataOutputStream(s.getOutputStream());

		byte[] buffer = new byte[512];
		if (NetDebug.CONNECTIONS.show())
		{
			Debug.message(this, "init", "Create HTTPS connection from "
					+ s.getInetAddress() + ":" + s.getPort() + " to port "
					+ s.getLocalPort());
		}
		// Each pass sends a fresh connect request; the loop ends on a 200, on a refusal, or when
		// checkResponse throws.
		while (! established)
		{
			// With REQ_READ as cmd the URI is "targetHost:targetPort" and the null path is never
			// used; length 0 means no Content-Type header.
			NetHttpRequest req = new NetHttpRequest(targetHost, targetPort,
					NetHttpRequest.REQ_READ, null, 0, false);
			req.setHeader("Host", targetHost+":"+targetPort);
			// Adds nothing before the first 407 has loaded a scheme.
			proxy.authenticate(req);
			if (NetDebug.HTTP_AUTH.show())
			{
				Debug.message(this,"init",seq
						+": sending connect with auth "
						+req.getHeader("Proxy-Authorization"));
			}
			req.send(ostr);

			NetHttpResponse resp = new NetHttpResponse(istr);
			int len = resp.getLength();
			if (NetDebug.HTTP_AUTH.show())
			{
				Debug.message(this,"init",seq
						+": read "+resp.getCode()+" response with auth "
						+resp.getHeader("Proxy-Authenticate"));
			}

			// true means the request should be resent with authentication.
			if (proxy.checkResponse(resp))
			{
				// Some schemes need a new connection; the unread body of this response is dropped
				// along with the old socket.
				if (proxy.disconnectRequired())
				{
					if (NetDebug.HTTP_AUTH.show())
					{
						Debug.message(this,"init",seq+": disconnecting.");
					}
					try
					{
						s.close();
					}
					catch (IOException ex)	{}
					if (NetDebug.HTTP_AUTH.show())
					{
						Debug.message(this,"init",seq + ": connecting to "
								+ (proxyAddr)+":" + proxyPort);
					}
					s = new Socket(proxyAddr,proxyPort);
					istr = new DataInputStream(s.getInputStream());
					ostr = new DataOutputStream(s.getOutputStream());
					setSocket(s);
					len = 0;	// the old body went with the closed socket
				}
			}
			else
			{
				// Any other response that does not ask for a retry ends the connect attempt with
				// the proxy's message.
				if (resp.getCode() != 200)
				{
					throw new IOException(i18n.getString("HttpsEndpoint.refused",
							resp.getMessage()));
				}
				established = true;
			}

			// skip and discard any response body
			while (len>0 )
			{
				int nToRead = Math.min(len, buffer.length);
				int nRead = istr.read(buffer, 0, nToRead);
				if (nRead < 0)
				{
					// The proxy closed the connection before the announced body length was read.
					throw new EOFException();
				}
				len -= nRead;
			}
		}
	}

	/**
	 *	Closes the HTTPS connection, logging it when connection debugging
	 *	is enabled.
	 *	@exception	IOException	if closing the connection fails.
	 */
	public void close() throws IOException
	{
		// Logged before super.close() so the socket addresses are still available.
		if (NetDebug.CONNECTIONS.show())
		{
			Debug.message(this, "close", "Closed HTTPS connection from "
					+ this.getInetAddress() + ":" + this.getPort() + " to port "
					+ this.getLocalPort());
		}
		super.close();
	}
}
