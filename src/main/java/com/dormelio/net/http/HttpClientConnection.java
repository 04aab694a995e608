package com.dormelio.net.http;

import com.dormelio.net.Endpoint;
import com.dormelio.net.httpCommon.HttpSequenceProvider;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.net.httpCommon.ProxyAuthenticator;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;

/**
 * Client side of the tunnel. Every exchange is a fresh HTTP request carrying the session id, the
 * next sequence number and a key derived from the request path.
 */
public class HttpClientConnection extends HttpConnection
{
	private String target;
	private int port;
	private int id;
	private DiffieHellman auth;
	private HttpSequenceProvider seq;
	private ProxyAuthenticator proxy;
	private int cMode;

	private boolean readEmpty = true;

	public HttpClientConnection(Endpoint ep, DataInputStream in, DataOutputStream out, ProxyAuthenticator proxy,
		String target, int port, int id, DiffieHellman auth, HttpDataHandler handler, HttpSequenceProvider seq,
		int mode)
	{
		super("HttpClientConnection(" + getModeName(mode) + ")", ep, in, out);
		this.target = target;
		this.port = port;
		this.id = id;
		this.auth = auth;
		this.handler = handler;
		this.seq = seq;
		cMode = mode;
		this.proxy = proxy;
		setDaemon(true);
		// Started only after every field is set, because run() calls init and idle, which use
		// them.
		start();
	}

	protected void init(Endpoint ep, DataInputStream in, DataOutputStream out)
	{
		try
		{
			ep.setSoLinger(true, 5);
			// This 5 s limit applies to response reads in idle and epilogue. read() sets and
			// restores its own timeout.
			ep.setSoTimeout(5000);

			// Half duplex opens with an empty REQ_DATA whose body is only the key. idle() then
			// reads its response.
			if (cMode == HALF_DUPLEX)
			{
				NetHttpRequest req = new NetHttpRequest(target, port, 0,
					NetHttpRequest.REQ_DATA, id, seq.nextSequenceNo(), DiffieHellman.getKeyLength(), false);

				proxy.authenticate(req);
				req.send(out);
				out.write(auth.getKey(req.getPath()));
			}
		}
		catch (IOException ex)
		{
			// Kept for exceptionCheck, so the next read or write on this connection throws it.
			exception = ex;
		}
	}

	protected int idle(Endpoint ep, DataInputStream in, DataOutputStream out)
	{
		switch (cMode)
		{
			case HALF_DUPLEX:
			{
				NetHttpResponse resp;

				try
				{
					resp = new NetHttpResponse(in);
					proxy.checkResponse(resp);
				}
				catch (IOException ex)
				{
					handler.postException(this, ex);
					return FAILED;
				}

				int code = resp.getCode();

				// 204 means no data this round. readEmpty makes intermission wait the longer
				// IDLE_WAIT before polling again.
				if (code == 204)
				{
					nLeft = 0;
					readEmpty = true;

					// isDone on a 204 means the far end ended the session, so it is reported as
					// EOF.
					if (resp.isDone())
					{
						handler.postException(this, new EOFException());
						return FAILED;
					}

					return cMode;
				}
				else if (code == 200)
				{
					readEmpty = false;
					// The body length becomes the read budget for this attach.
					nLeft = resp.getLength();
					return cMode;
				}
				else if (code == 404)
				{
					// Only half duplex treats 404 as end of session.
					handler.postException(this, new EOFException());
					return FAILED;
				}
				else
				{
					handler.postException(this, new IOException("Protocol error - " + resp));
					return FAILED;
				}
			}

			case FULL_DUPLEX_READ:
			{
				NetHttpResponse resp;

				try
				{
					NetHttpRequest req = new NetHttpRequest(target, port, 0,
						NetHttpRequest.REQ_READ, id, seq.nextSequenceNo(), DiffieHellman.getKeyLength(), false);

					proxy.authenticate(req);
					req.send(out);
					out.write(auth.getKey(req.getPath()));

					resp = new NetHttpResponse(in);
					proxy.checkResponse(resp);
				}
				catch (IOException ex)
				{
					handler.postException(this, ex);
					return FAILED;
				}

				int code = resp.getCode();

				if (code == 204)
				{
					nLeft = 0;
					
					if (resp.isDone())
					{
						handler.postException(this, new EOFException());
						return FAILED;
					}

					return cMode;
				}
				else if (code == 200)
				{
					nLeft = resp.getLength();
					return cMode;
				}
				else
				{
					handler.postException(this, new IOException("Protocol error - " + resp));
					return FAILED;
				}
			}

			case FULL_DUPLEX_WRITE:
			{
				try
				{
					// Declares a full 64 KiB block plus the key. The block must be completely
					// written before writeDetach, and its response is read in epilogue.
					NetHttpRequest req = new NetHttpRequest(target, port, 0,
						NetHttpRequest.REQ_WRITE, id, seq.nextSequenceNo(), WRITE_BLOCK_SIZE +
						DiffieHellman.getKeyLength(), false);

					proxy.authenticate(req);
					req.send(out);
					out.write(auth.getKey(req.getPath()));

					nLeft = WRITE_BLOCK_SIZE;
				}
				catch (IOException ex)
				{
					handler.postException(this, ex);
					return FAILED;
				}

				return cMode;
			}

			default:
			{
				handler.postException(this, new IOException("Illegal state - " + cMode));
				return FAILED;
			}
		}
	}

	protected boolean intermission(DataOutputStream out, int len)
	{
		try
		{
			// Nothing to send, so sleep to throttle polling. An interrupt only ends the sleep
			// early.
			if (len == 0)
			{
				try
				{
					if (readEmpty)
					{
						Thread.sleep(IDLE_WAIT);
					}
					else
					{
						Thread.sleep(RESPONSE_WAIT);
					}
				}
				catch (InterruptedException ie)
				{
					;
				}
			}

			// The declared length is len plus the key length, and nLeft = len, so exactly len
			// payload bytes follow the key.
			NetHttpRequest req = new NetHttpRequest(target, port, 0,
				NetHttpRequest.REQ_DATA, id, seq.nextSequenceNo(), len + DiffieHellman.getKeyLength(), false);

			proxy.authenticate(req);
			req.send(out);
			out.write(auth.getKey(req.getPath()));

			nLeft = len;
			return true;
		}
		catch (IOException ex)
		{
			handler.postException(this, ex);
			return false;
		}
	}

	protected void epilogue(DataInputStream in, DataOutputStream out)
	{
		// Once the handler is closed, the pending response is not read.
		if (handler.isClosed())
		{
			return;
		}

		if (cMode == FULL_DUPLEX_WRITE)
		{
			NetHttpResponse resp;

			try
			{
				resp = new NetHttpResponse(in);
				proxy.checkResponse(resp);
			}
			catch (IOException ex)
			{
				exception = ex;
				running = false;
				return;
			}

			int code = resp.getCode();

			if (code != 204)
			{
				handler.postException(this, new IOException("Protocol error - " + resp));
				running = false;
			}
			else if (resp.isDone())
			{
				handler.postException(this, new EOFException());
				running = false;
			}
		}
	}

	protected void shutdown(DataInputStream in, DataOutputStream out)
	{
	}
}
