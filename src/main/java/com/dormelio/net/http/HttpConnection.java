package com.dormelio.net.http;

import com.dormelio.compatibility.CThread;
import com.dormelio.net.Endpoint;
import com.dormelio.net.NetDebug;
import com.dormelio.util.Debug;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Thread that drives one socket through idle, attach and epilogue cycles. Subclasses supply the
 * protocol steps.
 */
public abstract class HttpConnection extends CThread
{
	public static final int WRITE_BLOCK_SIZE = 64 * 1024;

	public static final int FAILED = -1;
	public static final int DETACHED = 0;
	public static final int HALF_DUPLEX = 1;
	public static final int FULL_DUPLEX_READ = 2;
	public static final int FULL_DUPLEX_WRITE = 3;

	public static final long IDLE_WAIT = 100L;
	public static final long RESPONSE_WAIT = 20L;

	private Endpoint endpoint;
	private DataInputStream istr;
	private DataOutputStream ostr;

	protected int nLeft = 0;
	protected int mode = DETACHED;
	protected HttpDataHandler handler = null;
	protected IOException exception = null;

	/**
	 * Volatile because close() stops the loop from another thread.
	 */
	protected volatile boolean running = true;

	public HttpConnection(String name, Endpoint ep, DataInputStream in, DataOutputStream out)
	{
		super(name);
		endpoint = ep;
		istr = in;
		ostr = out;
	}

	public Endpoint getEndpoint()
	{
		return endpoint;
	}

	public DataInputStream getInputStream()
	{
		return istr;
	}

	public DataOutputStream getOutputStream()
	{
		return ostr;
	}

	public void run()
	{
		// Locals keep the loop working after close() nulls the fields, and still let it close the
		// endpoint at the end.
		Endpoint ep = endpoint;
		DataInputStream in = istr;
		DataOutputStream out = ostr;

		init(ep, in, out);

		while (running)
		{
			mode = idle(ep, in, out);

			switch (mode)
			{
				case FAILED:
				{
					running = false;
					break;
				}

				case DETACHED:
				{
					break;
				}

				case HALF_DUPLEX:
				{
					handler.readAttach(this);

					// Writes attach only if the request announcing the pending bytes was sent.
					if (intermission(out, handler.writeAvailable()))
					{
						handler.writeAttach(this);
					}

					epilogue(in, out);
					break;
				}

				case FULL_DUPLEX_READ:
				{
					handler.readAttach(this);
					epilogue(in, out);
					break;
				}

				case FULL_DUPLEX_WRITE:
				{
					handler.writeAttach(this);
					epilogue(in, out);
					break;
				}

				default:
				{
					Debug.error(this, "run", "Invalid mode returned from idle - " + mode);
					running = false;
					break;
				}
			}

			// Reset each pass, so available() reports 0 between attaches.
			mode = DETACHED;
		}

		shutdown(in, out);

		if (NetDebug.CONNECTIONS.show())
		{
			Debug.message(this, "run", "Closed HTTP connection " + getName() + " from " + ep.getInetAddress() + ":" +
				ep.getPort() + " to port " + ep.getLocalPort());
		}

		ep.closeForce();
		ep = null;
		in = null;
		out = null;
	}

	protected abstract void init(Endpoint ep, DataInputStream in, DataOutputStream out);
	protected abstract int idle(Endpoint ep, DataInputStream in, DataOutputStream out);
	protected abstract boolean intermission(DataOutputStream out, int len);
	protected abstract void epilogue(DataInputStream in, DataOutputStream out);
	protected abstract void shutdown(DataInputStream in, DataOutputStream out);

	public void close()
	{
		running = false;
		interrupt();
		endpoint = null;
		istr = null;
		ostr = null;
	}

	public int available() throws IOException
	{
		exceptionCheck();

		switch (mode)
		{
			case HALF_DUPLEX:
			{
				return nLeft;
			}

			case FULL_DUPLEX_READ:
			{
				// Bounded both by the rest of the block and by bytes already buffered in the
				// socket.
				return Math.min(nLeft, istr.available());
			}

			case FULL_DUPLEX_WRITE:
			{
				return nLeft;
			}

			default:
			{
				return 0;
			}
		}
	}

	public int read(byte[] buffer, int off, int len, int timeout) throws IOException
	{
		int saved = 0;
		int nRead = 0;

		exceptionCheck();

		try
		{
			saved = endpoint.getSoTimeout();
			endpoint.setSoTimeout(timeout);
			// Never reads past the current block. With nLeft 0 this requests 0 bytes.
			nRead = istr.read(buffer, off, Math.min(len, nLeft));

			if (nRead > 0)
			{
				nLeft -= nRead;
			}

			// Detaches once the block is used up, so ConnectionInputStream waits for the next
			// attach.
			if (nLeft == 0)
			{
				handler.readDetach(this, "Read block exhausted.");
			}
		}
		finally
		{
			// close() may null endpoint concurrently.
			if (endpoint != null)
			{
				endpoint.setSoTimeout(saved);
			}
		}

		return nRead;
	}

	public int write(byte[] buffer, int off, int len) throws IOException
	{
		exceptionCheck();

		// Capped at the block remainder. The caller loops for the rest.
		int nWritten = Math.min(len, nLeft);

		ostr.write(buffer, off, nWritten);
		nLeft -= nWritten;

		if (nLeft == 0)
		{
			handler.writeDetach(this, "Write block complete.");
		}

		return nWritten;
	}

	protected void exceptionCheck() throws IOException
	{
		// A stored exception is thrown once and then cleared.
		if (exception != null)
		{
			IOException io = exception;
			exception = null;
			throw io;
		}

		if (endpoint == null)
		{
			throw new IOException("Endpoint is closed.");
		}
	}

	public static String getModeName(int mode)
	{
		switch (mode)
		{
			case FAILED:
			{
				return "FAILED";
			}

			case DETACHED:
			{
				return "DETACHED";
			}

			case HALF_DUPLEX:
			{
				return "HALF-DUPLEX";
			}

			case FULL_DUPLEX_READ:
			{
				return "FULL-DUPLEX-READ";
			}

			case FULL_DUPLEX_WRITE:
			{
				return "FULL-DUPLEX-WRITE";
			}

			default:
			{
				return "**INVALID**";
			}
		}
	}
}
