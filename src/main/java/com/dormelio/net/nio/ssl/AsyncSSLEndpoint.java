package com.dormelio.net.nio.ssl;

import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOAdapter;
import com.dormelio.net.AsyncIOListener;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.net.AsyncIORequestImpl;
import com.dormelio.net.AsyncSecureRequest;
import com.dormelio.net.AsyncSecurityListener;
import com.dormelio.net.FilterAsyncEndpoint;
import com.dormelio.net.NetDebug;
import com.dormelio.util.Debug;

import java.io.EOFException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.nio.ByteBuffer;
import java.security.cert.X509Certificate;
import java.util.LinkedList;

import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLEngineResult.HandshakeStatus;
import javax.net.ssl.SSLEngineResult.Status;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;

/**
 * An SSL connection over another <code>AsyncEndpoint</code>, driven by an
 * <code>SSLEngine</code>.  The handshake starts when the endpoint is made and
 * its end is reported to the <code>AsyncSecurityListener</code>.  Writes are
 * done once the data is encrypted and queued for the wrapped endpoint; reads
 * return the decrypted data.  Created by reflection from
 * <code>AsyncEndpointSecurity</code>.
 *
 * @see com.dormelio.net.AsyncEndpointSecurity
 */
public class AsyncSSLEndpoint extends FilterAsyncEndpoint
{
	/**
	 * Zero-length source for wraps that carry only handshake, alert or close records.
	 */
	private static final ByteBuffer		EMPTY = ByteBuffer.allocate(0);

	/** A read or write of the caller that waits for the engine. */
	private static class Pending
	{
		AsyncIORequestImpl				req;
		boolean							fully;
		/**
		 * Bytes already moved for this request. iox is set when it is to fail; both are reported
		 * by pump outside the lock.
		 */
		int								done;
		IOException						iox = null;

		Pending(AsyncIORequestImpl req, boolean fully, int done)
		{
			this.req = req;
			this.fully = fully;
			this.done = done;
		}
	}

	/**
	 * Guards every field below. Completions and listeners are called only outside it.
	 */
	private Object						lock = new Object();
	private SSLEngine					engine;
	private AsyncSecurityListener		listener;
	private AsyncIOListener				netListener = new NetListener();

	// cipher text read (netIn), cipher text to send (netOut), plain text read (appIn); all in fill mode
	private ByteBuffer					netIn;
	private ByteBuffer					netOut;
	private ByteBuffer					appIn;

	private LinkedList					reads = new LinkedList();
	private LinkedList					writes = new LinkedList();
	private LinkedList					finished = new LinkedList();
	private AsyncIORequestImpl			closeReq = null;

	private boolean						pumping = false;
	private boolean						needRead = false;
	private boolean						netReading = false;
	private boolean						netWriting = false;
	private boolean						netEOF = false;
	private boolean						netFailed = false;
	private boolean						handshakeDone = false;
	private boolean						secureReported = false;
	private boolean						secured = false;
	private IOException					secureFailure = null;
	private boolean						closing = false;
	private boolean						outClosed = false;
	private boolean						closeStarted = false;
	private IOException					failure = null;
	private long						unwraps = 0;

	/**
	 * Creates the client side of an SSL connection and starts the handshake.
	 *
	 * @param	real		The connected endpoint to secure.
	 * @param	engine		The SSL engine to use.
	 * @param	listener	Told when the handshake is done or has failed.
	 * @throws	SSLException if the handshake cannot be started.
	 */
	public AsyncSSLEndpoint(AsyncEndpoint real, SSLEngine engine, AsyncSecurityListener listener)
		throws	SSLException
	{
		this(real, engine, true, false, listener);
	}

	/**
	 * Creates the server side of an SSL connection and starts the handshake.
	 *
	 * @param	real		The connected endpoint to secure.
	 * @param	engine		The SSL engine to use.
	 * @param	authClient	true if the client must present a certificate.
	 * @param	listener	Told when the handshake is done or has failed.
	 * @throws	SSLException if the handshake cannot be started.
	 */
	public AsyncSSLEndpoint(AsyncEndpoint real, SSLEngine engine, boolean authClient,
			AsyncSecurityListener listener)
		throws	SSLException
	{
		this(real, engine, false, authClient, listener);
	}

	private AsyncSSLEndpoint(AsyncEndpoint real, SSLEngine engine, boolean client,
			boolean authClient, AsyncSecurityListener listener)
		throws	SSLException
	{
		super(real);

		this.engine = engine;
		this.listener = listener;

		// Client or server mode must be set before beginHandshake.
		engine.setUseClientMode(client);

		if (!client)
		{
			engine.setNeedClientAuth(authClient);
		}

		SSLSession						session = engine.getSession();

		netIn = ByteBuffer.allocate(session.getPacketBufferSize());
		// Twice a packet, so a new record can be appended behind bytes still being written by the
		// wrapped endpoint.
		netOut = ByteBuffer.allocate(session.getPacketBufferSize() * 2);
		appIn = ByteBuffer.allocate(session.getApplicationBufferSize());

		engine.beginHandshake();
		// The first pump wraps the client hello (client side), or asks for net data (server side),
		// and starts that I/O.
		pump();
	}

	/**
	 * @return true
	 */
	public boolean isSecure()
	{
		return true;
	}

	/**
	 * @return the cipher suite of the SSL session
	 */
	public String getCipher()
	{
		return engine.getSession().getCipherSuite();
	}

	/**
	 * Returns the certificate chain the peer presented.
	 *
	 * @return the chain, the peer's own certificate first.
	 * @throws	SSLPeerUnverifiedException if the peer was not authenticated.
	 */
	public X509Certificate[] getPeerCertificateChain()
		throws	SSLPeerUnverifiedException
	{
		return (X509Certificate[]) engine.getSession().getPeerCertificates();
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#beginRead(byte[], int, int, AsyncIOListener)
	 */
	public int beginRead(byte[] buffer, int off, int len, AsyncIOListener lst)
		throws	IOException
	{
		// begin returns -1 when the request is queued; this reports 0 then, and the listener is
		// called later.
		return Math.max(begin(true, buffer, off, len, false, lst), 0);
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#beginReadFully(byte[], AsyncIOListener)
	 */
	public boolean beginReadFully(byte[] buffer, AsyncIOListener lst)
		throws	IOException
	{
		return begin(true, buffer, 0, buffer.length, true, lst) >= 0;
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#beginReadFully(byte[], int, int, AsyncIOListener)
	 */
	public boolean beginReadFully(byte[] buffer, int off, int len, AsyncIOListener lst)
		throws	IOException
	{
		return begin(true, buffer, off, len, true, lst) >= 0;
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#beginWrite(byte[], int, int, AsyncIOListener)
	 */
	public int beginWrite(byte[] buffer, int off, int len, AsyncIOListener lst)
		throws	IOException
	{
		return Math.max(begin(false, buffer, off, len, false, lst), 0);
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#beginWriteFully(byte[], AsyncIOListener)
	 */
	public boolean beginWriteFully(byte[] buffer, AsyncIOListener lst)
		throws	IOException
	{
		return begin(false, buffer, 0, buffer.length, true, lst) >= 0;
	}

	/**
	 * @see com.dormelio.net.AsyncEndpoint#beginWriteFully(byte[], int, int, AsyncIOListener)
	 */
	public boolean beginWriteFully(byte[] buffer, int off, int len, AsyncIOListener lst)
		throws	IOException
	{
		return begin(false, buffer, off, len, true, lst) >= 0;
	}

	/**
	 * Pushes decrypted bytes back, to be returned by the next reads.
	 *
	 * @see com.dormelio.net.AsyncEndpoint#unread(byte[], int, int)
	 */
	public void unread(byte[] buffer, int off, int len)
	{
		synchronized (lock)
		{
			// The pushed-back bytes go first, then what was already decrypted. With "cd" buffered,
			// unread of "ab" leaves "abcd". The capacity never shrinks.
			ByteBuffer					b = ByteBuffer.allocate(Math.max(appIn.capacity(), appIn.position() + len));

			b.put(buffer, off, len);
			appIn.flip();
			b.put(appIn);
			appIn = b;
		}

		// Waiting reads may now be served.
		pump();
	}

	/**
	 * Sends close_notify once the queued writes are sent, then closes the
	 * wrapped endpoint.  Reads still waiting fail.
	 *
	 * @see com.dormelio.net.AsyncEndpoint#beginClose(AsyncIOListener)
	 */
	public void beginClose(AsyncIOListener lst)
	{
		// The request is made outside the lock. Any beginClose after the first fails its own
		// request at once.
		AsyncIORequestImpl				req = AsyncIORequestImpl.getCloseReq(this, null, lst);

		synchronized (lock)
		{
			if (!closing)
			{
				closing = true;
				closeReq = req;
				req = null;
			}
		}

		if (req != null)
		{
			req.fail(new IOException("beginClose when AsyncEndpoint is closing."));
			req.dispose();
			return;
		}

		pump();
	}

	// start a read or write: returns the bytes done at once, or -1 if the listener will be called
	private int begin(boolean read, byte[] buffer, int off, int len, boolean fully, AsyncIOListener lst)
		throws	IOException
	{
		LinkedList						queue = read ? reads : writes;
		IOException						x = null;
		int								n = 0;

		synchronized (lock)
		{
			// Once failed, every new read or write throws the first failure.
			if (failure != null)
			{
				throw failure;
			}

			// Reads are still accepted while closing and are served from data already received.
			// Writes are refused.
			if (!read && closing)
			{
				throw new IOException("beginWrite when AsyncEndpoint is closing.");
			}

			try
			{
				// Data is moved at once only when nothing is queued, so requests finish in the
				// order they were begun.
				if (queue.isEmpty())
				{
					int					k;

					do
					{
						k = read ? take(buffer, off + n, len - n) : put(buffer, off + n, len - n);
						n += k;
					}
					while (fully && k > 0 && n < len);
				}

				// A full request is queued unless all of it is done, any other request only if
				// nothing was done. The bytes done so far are kept in Pending.
				if (fully ? n < len : n == 0)
				{
					AsyncIORequestImpl	req = read ?
						AsyncIORequestImpl.getReadReq(this, buffer, off, len, null, lst) :
						AsyncIORequestImpl.getWriteReq(this, buffer, off, len, null, lst);

					queue.add(new Pending(req, fully, n));
					n = -1;
				}
			}
			catch (IOException iox)
			{
				fail(iox);
				x = iox;
			}
		}

		// Runs even after a failure, so the requests fail() finished are reported.
		pump();

		if (x != null)
		{
			throw x;
		}

		return n;
	}

	// runs the engine, reports results and starts I/O on the wrapped endpoint, one thread at a time
	private void pump()
	{
		synchronized (lock)
		{
			// One pumping thread at a time. Another caller's changes are still seen, because this
			// loop runs step() again under the lock before it can exit.
			if (pumping)
			{
				return;
			}

			pumping = true;
		}

		while (true)
		{
			LinkedList					done;
			boolean						secure;
			IOException					secureFail;
			byte[]						out = null;
			int							outLen = 0;
			byte[]						in = null;
			int							inOff = 0;
			int							inLen = 0;
			boolean						close = false;

			synchronized (lock)
			{
				if (failure == null)
				{
					try
					{
						step();
					}
					catch (IOException iox)
					{
						fail(iox);
					}
				}

				// At most one write of netOut is in flight, and none once the close has started.
				if (!netWriting && !netFailed && !closeStarted && netOut.position() > 0)
				{
					netWriting = true;
					out = netOut.array();
					outLen = netOut.position();
				}

				// The wrapped endpoint is closed only when netOut is empty and close_notify is out
				// (or all has failed), or the net has failed. fail() then ends the waiting reads.
				if (closing && !closeStarted && !netWriting && (netFailed ||
					(netOut.position() == 0 && (failure != null || engine.isOutboundDone()))))
				{
					closeStarted = true;
					close = true;
					fail(new IOException("AsyncEndpoint is closed."));
				}

				// A net read fills only the free tail of netIn, and only when the engine lacks
				// cipher text.
				if (needRead && !netReading && failure == null && !netEOF && netIn.hasRemaining())
				{
					netReading = true;
					in = netIn.array();
					inOff = netIn.position();
					inLen = netIn.remaining();
				}

				done = finished;
				secure = secured;
				secureFail = secureFailure;

				// The only exit. It is taken under the lock with nothing left to do, so no work is
				// left behind when pumping is cleared.
				if (done.isEmpty() && !secure && secureFail == null && out == null && in == null && !close)
				{
					pumping = false;
					return;
				}

				// The lists are swapped, so listeners run without the lock and may begin new I/O.
				finished = new LinkedList();
				secured = false;
				secureFailure = null;
			}

			if (secure)
			{
				new AsyncSecureRequest(this, listener).dispatch(getCipher());
			}

			if (secureFail != null)
			{
				new AsyncSecureRequest(this, listener).fail(secureFail);
			}

			while (!done.isEmpty())
			{
				Pending					p = (Pending)done.removeFirst();

				if (p.iox != null)
				{
					p.req.fail(p.iox);
				}
				else
				{
					p.req.complete(p.done);
				}

				p.req.dispose();
			}

			if (close)
			{
				real.beginClose(netListener);
			}

			if (out != null)
			{
				try
				{
					// A positive count means the write finished at once. Otherwise netListener
					// reports it.
					int					n = real.beginWrite(out, 0, outLen, netListener);

					if (n > 0)
					{
						written(n, null);
					}
				}
				catch (IOException iox)
				{
					written(0, iox);
				}
			}

			if (in != null)
			{
				try
				{
					int					n = real.beginRead(in, inOff, inLen, netListener);

					if (n > 0)
					{
						received(n, null);
					}
				}
				catch (IOException iox)
				{
					received(0, iox);
				}
			}
		}
	}

	// drive the handshake and the waiting reads and writes as far as they go (lock held)
	private void step()
		throws	IOException
	{
		boolean							progress = true;

		while (progress)
		{
			progress = false;
			// Cleared on every pass, so it holds only what the last pass found.
			needRead = false;

			// closeOutbound waits until all queued writes are wrapped, so close_notify follows
			// their data.
			if (closing && !outClosed && writes.isEmpty())
			{
				outClosed = true;
				engine.closeOutbound();
			}

			HandshakeStatus				hs = engine.getHandshakeStatus();

			if (hs == HandshakeStatus.NEED_TASK)
			{
				Runnable				task;

				while ((task = engine.getDelegatedTask()) != null)
				{
					// Delegated tasks run here, on the pumping thread, with the lock held.
					task.run();
				}

				progress = true;
			}
			else if (hs == HandshakeStatus.NEED_WRAP)
			{
				SSLEngineResult			r = wrap(EMPTY);

				// Progress only if bytes came out or the state moved. A full netOut ends the loop
				// until written() frees room.
				progress = r.bytesProduced() > 0 || r.getHandshakeStatus() != hs;
			}
			else if (hs == HandshakeStatus.NEED_UNWRAP || hs == HandshakeStatus.NEED_UNWRAP_AGAIN)
			{
				// Not while a net read is in flight, since unwrap compacts netIn while the wrapped
				// endpoint writes into its array.
				if (!netReading)
				{
					SSLEngineResult		r = unwrap();

					// An underflow before EOF means more cipher text is needed. Consuming nothing
					// with no change in state means the peer went away, so the handshake cannot
					// finish.
					if (r.getStatus() == Status.BUFFER_UNDERFLOW && !netEOF)
					{
						needRead = true;
					}
					else if (r.bytesConsumed() == 0 && r.getHandshakeStatus() == hs)
					{
						throw new EOFException("SSL connection closed during the handshake.");
					}
					else
					{
						progress = true;
					}
				}
			}
			else
			{
				// Not handshaking, so queued writes can be wrapped.
				progress = serveWrites();
			}

			// Reads are served on every pass, even mid-handshake, from plain text already
			// decrypted.
			progress |= serveReads();
		}
	}

	// wrap the waiting writes (lock held)
	private boolean serveWrites()
		throws	IOException
	{
		boolean							progress = false;

		while (!writes.isEmpty())
		{
			Pending						p = (Pending)writes.getFirst();
			int							len = p.req.getLength();

			if (p.done < len)
			{
				int						n = put(p.req.getBuffer(), p.req.getOffset() + p.done, len - p.done);

				if (n == 0)
				{
					break;
				}

				p.done += n;
				progress = true;

				if (p.fully && p.done < len)
				{
					continue;
				}
			}

			writes.removeFirst();
			finished.add(p);
		}

		return progress;
	}

	// fill the waiting reads (lock held); true if records were unwrapped
	private boolean serveReads()
		throws	IOException
	{
		// Progress means records were unwrapped, since that can change the handshake state that
		// step() must look at again.
		long							before = unwraps;

		while (!reads.isEmpty())
		{
			Pending						p = (Pending)reads.getFirst();
			int							len = p.req.getLength();

			if (p.done < len)
			{
				int						n = take(p.req.getBuffer(), p.req.getOffset() + p.done, len - p.done);

				if (n == 0)
				{
					HandshakeStatus		hs = engine.getHandshakeStatus();

					// End of stream only when no more plain text can come: inbound is closed, or
					// the net is at EOF outside a handshake.
					if (engine.isInboundDone() || (netEOF && notHandshaking(hs)))
					{
						p.iox = new EOFException();
					}
					else
					{
						// Net data is requested here only after the handshake; during it, step()
						// asks instead.
						if (!netReading && handshakeDone && notHandshaking(hs))
						{
							needRead = true;
						}

						break;
					}
				}
				else
				{
					p.done += n;

					if (p.fully && p.done < len)
					{
						continue;
					}
				}
			}

			reads.removeFirst();
			finished.add(p);
		}

		return unwraps != before;
	}

	// copy decrypted bytes out, unwrapping more if none are buffered (lock held)
	private int take(byte[] buf, int off, int len)
		throws	IOException
	{
		// Looped because an OK unwrap may yield no plain text, as for a handshake record.
		while (appIn.position() == 0)
		{
			// No unwrap while a net read is in flight or before the handshake is done.
			if (netReading || !handshakeDone || engine.isInboundDone() ||
				!notHandshaking(engine.getHandshakeStatus()))
			{
				return 0;
			}

			if (unwrap().getStatus() != Status.OK)
			{
				return 0;
			}
		}

		int								n = Math.min(len, appIn.position());

		appIn.flip();
		appIn.get(buf, off, n);
		appIn.compact();

		return n;
	}

	// encrypt one record of plain text into netOut; the bytes taken, or 0 if netOut is full (lock held)
	private int put(byte[] buf, int off, int len)
		throws	IOException
	{
		if (!handshakeDone || !notHandshaking(engine.getHandshakeStatus()))
		{
			return 0;
		}

		SSLEngineResult					r = wrap(ByteBuffer.wrap(buf, off, len));

		if (r.getStatus() == Status.CLOSED)
		{
			throw new IOException("SSL connection is closed.");
		}

		// 0 when netOut had no room for a record; the write waits for written() to free space.
		return r.bytesConsumed();
	}

	private SSLEngineResult wrap(ByteBuffer src)
		throws	SSLException
	{
		SSLEngineResult					r = engine.wrap(src, netOut);

		// an empty netOut is too small: grow it
		while (r.getStatus() == Status.BUFFER_OVERFLOW && netOut.position() == 0)
		{
			netOut = ByteBuffer.allocate(Math.max(netOut.capacity() * 2,
				engine.getSession().getPacketBufferSize()));
			r = engine.wrap(src, netOut);
		}

		checkFinished(r);

		return r;
	}

	private SSLEngineResult unwrap()
		throws	SSLException
	{
		SSLSession						session = engine.getSession();
		SSLEngineResult					r;

		// Make room for one record's plain text behind what is already buffered.
		if (appIn.remaining() < session.getApplicationBufferSize())
		{
			appIn = grow(appIn, appIn.position() + session.getApplicationBufferSize());
		}

		while (true)
		{
			netIn.flip();

			try
			{
				r = engine.unwrap(netIn, appIn);
			}
			finally
			{
				// In finally, so netIn is back in fill mode even if unwrap throws.
				netIn.compact();
			}

			if (r.getStatus() != Status.BUFFER_OVERFLOW)
			{
				break;
			}

			// Overflow despite that room: double until the record fits.
			appIn = grow(appIn, appIn.capacity() * 2);
		}

		// The session's packet size can grow, so netIn is enlarged until a whole record fits.
		if (r.getStatus() == Status.BUFFER_UNDERFLOW && netIn.capacity() < session.getPacketBufferSize())
		{
			netIn = grow(netIn, session.getPacketBufferSize());
		}

		if (r.bytesConsumed() > 0)
		{
			unwraps ++;
		}

		checkFinished(r);

		return r;
	}

	private void checkFinished(SSLEngineResult r)
	{
		if (r.getHandshakeStatus() == HandshakeStatus.FINISHED && !handshakeDone)
		{
			handshakeDone = true;
			// Marked reported, so a later fail() does not report a handshake failure after
			// success.
			secureReported = true;
			secured = true;

			if (NetDebug.SSL.show())
			{
				Debug.message(this, "checkFinished", "Handshake done: " + getCipher());
			}
		}
	}

	private static boolean notHandshaking(HandshakeStatus hs)
	{
		return hs == HandshakeStatus.NOT_HANDSHAKING || hs == HandshakeStatus.FINISHED;
	}

	/**
	 * b is in fill mode, and so is the result with the same bytes. size must be at least
	 * b.position().
	 */
	private static ByteBuffer grow(ByteBuffer b, int size)
	{
		ByteBuffer						n = ByteBuffer.allocate(size);

		b.flip();
		n.put(b);

		return n;
	}

	// fail the waiting reads and writes, and the handshake if not done (lock held)
	private void fail(IOException iox)
	{
		// The first failure is kept for begin() to throw. Requests still waiting fail with the
		// given exception.
		if (failure == null)
		{
			failure = iox;

			if (NetDebug.SSL.show())
			{
				Debug.exception(this, "fail", iox, false);
			}
		}

		while (!reads.isEmpty())
		{
			Pending						p = (Pending)reads.removeFirst();

			p.iox = iox;
			finished.add(p);
		}

		while (!writes.isEmpty())
		{
			Pending						p = (Pending)writes.removeFirst();

			p.iox = iox;
			finished.add(p);
		}

		if (!secureReported)
		{
			secureReported = true;
			secureFailure = iox;
		}

		// let the engine's alert reach the peer
		if (iox instanceof SSLException && !netFailed)
		{
			try
			{
				// Wrap the engine's alert records into netOut; pump sends them unless the net has
				// failed.
				while (wrap(EMPTY).bytesProduced() > 0)
				{
				}
			}
			catch (Exception ex)
			{
				// nothing more to send
			}
		}
	}

	// a write of netOut on the wrapped endpoint is done
	private void written(int n, IOException iox)
	{
		synchronized (lock)
		{
			netWriting = false;

			if (iox != null)
			{
				netFailed = true;
				fail(iox);
			}
			else
			{
				// Drop the n bytes sent, keeping the rest and anything wrapped meanwhile. With
				// position 150 and n 60, 90 bytes remain.
				netOut.flip();
				netOut.position(n);
				netOut.compact();
			}
		}
	}

	// a read into netIn on the wrapped endpoint is done
	private void received(int n, IOException iox)
	{
		synchronized (lock)
		{
			netReading = false;

			// A negative count is end of stream.
			if (iox instanceof EOFException || (iox == null && n < 0))
			{
				netEOF = true;
			}
			else if (iox instanceof InterruptedIOException && handshakeDone)
			{
				// a timeout fails the read waiting, not the connection
				if (!reads.isEmpty())
				{
					Pending				p = (Pending)reads.removeFirst();

					p.iox = iox;
					finished.add(p);
				}
			}
			else if (iox != null)
			{
				netFailed = true;
				fail(iox);
			}
			else
			{
				// The read landed at netIn's position, its free tail; advance past it.
				netIn.position(netIn.position() + n);
			}
		}
	}

	/** Completions of I/O on the wrapped endpoint. */
	private class NetListener extends AsyncIOAdapter
	{
		public void readComplete(AsyncIORequest req)
		{
			try
			{
				received(req.finishRequest(), null);
			}
			catch (IOException iox)
			{
				received(0, iox);
			}

			pump();
		}

		public void writeComplete(AsyncIORequest req)
		{
			try
			{
				written(req.finishRequest(), null);
			}
			catch (IOException iox)
			{
				written(0, iox);
			}

			pump();
		}

		public void closeComplete(AsyncIORequest req)
		{
			try
			{
				req.finishRequest();
				// The caller's close completes only after the wrapped endpoint has closed.
				closeReq.dispatch();
			}
			catch (IOException iox)
			{
				closeReq.fail(iox);
			}

			closeReq.dispose();
		}
	}
}
