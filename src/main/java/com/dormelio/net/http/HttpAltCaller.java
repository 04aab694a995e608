package com.dormelio.net.http;

import com.dormelio.compatibility.CThread;
import com.dormelio.net.Endpoint;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.net.httpCommon.ProxyAuthenticator;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;

/**
 * Opens an extra connection that joins the primary endpoint's session with a REQ_JOIN request. It
 * waits for the key from authenticate(), and always ends in either altConnected or altFailed on
 * the primary.
 */
public class HttpAltCaller extends CThread
{
	private static final int SETUP_TIMEOUT = 15 * 1000;

	private InetAddress proxyAddr;
	private int proxyPort;
	private String target;
	private int port;

	private HttpEndpoint primary;

	private Endpoint ep = null;
	private DataInputStream istr = null;
	private DataOutputStream ostr = null;

	private NetHttpRequest req = null;

	private byte[] key = null;

	private boolean aborted = false;

	private ProxyAuthenticator proxy = new ProxyAuthenticator();

	public HttpAltCaller(String target, int port, InetAddress proxyAddr, int proxyPort, DiffieHellman auth,
		HttpEndpoint primary)
	{
		this.target = target;
		this.port = port;
		this.proxyAddr = proxyAddr;
		this.proxyPort = proxyPort;
		this.primary = primary;
		req = new NetHttpRequest(target, port, 0, NetHttpRequest.REQ_JOIN,
			primary.getSessionID(), primary.nextSequenceNo(), DiffieHellman.getKeyLength(), false);
	}

	public int getPort()
	{
		return port;
	}

	public void authenticate(DiffieHellman auth)
	{
		synchronized (this)
		{
			// The key is derived from this request's path, so it must be the same request that
			// run() sends.
			key = auth.getKey(req.getPath());
			notifyAll();
		}
	}

	public void abort()
	{
		synchronized (this)
		{
			aborted = true;
			notifyAll();
		}
	}

	public void run()
	{
		try
		{
			ep = primary.connect(target, port, proxyAddr, proxyPort, proxy);

			// Bounds handshake reads to 15 s. It is cleared to 0 before the endpoint is handed to
			// the primary.
			ep.setSoTimeout(SETUP_TIMEOUT);

			istr = new DataInputStream(ep.getInputStream());
			ostr = new DataOutputStream(ep.getOutputStream());

			proxy.authenticate(req);
			req.send(ostr);

			// The request headers are already sent, and the key bytes must follow them. Interrupts
			// are swallowed, so only authenticate() or abort() end this wait.
			synchronized (this)
			{
				while (key == null && ! aborted)
				{
					try
					{
						wait();
					}
					catch (Exception ignored)
					{
						;
					}
				}

				if (aborted)
				{
					primary.altFailed(this);
					close();
					return;
				}
				else
				{
					ostr.write(key);
				}
			}

			NetHttpResponse resp = new NetHttpResponse(istr);

			proxy.checkResponse(resp);

			if (resp.getCode() != 200)
			{
				primary.altFailed(this);
				close();
				return;
			}

			// After a 200 response the server sends the session id as a 4-byte int. Any other id
			// rejects the connection.
			int id = istr.readInt();

			if (id != primary.getSessionID())
			{
				primary.altFailed(this);
				close();
				return;
			}

			ep.setSoTimeout(0);
			primary.altConnected(this, ep, istr, ostr, proxy);
		}
		catch (IOException ex)
		{
			primary.altFailed(this);
			close();
			return;
		}
	}

	private void close()
	{
		// ep is still null if connect() threw.
		Endpoint closeEP = ep;

		if (closeEP != null)
		{
			closeEP.closeForce();
		}
	}
}
