package com.dormelio.net;

import com.dormelio.platform.Platform;
import com.dormelio.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.lang.reflect.InvocationTargetException;

import java.security.cert.X509Certificate;

/**
 * <p>
 * Utility functions for enabling SSL security on <code>AsyncEndpoint</code>
 * objects.
 * </p>
 * <p>
 * These functions work for both SSL server and client endpoints.  Threaded
 * endpoints are secured through <code>EndpointSecurity</code>; other
 * endpoints are wrapped in an SSL engine based endpoint created via
 * reflection.
 * </p>
 * <p>
 * To secure an <code>AsyncEndpoint</code> use one of the <code>secureServer</code>
 * or <code>secureClient</code> methods.  Note that these methods return an
 * <code>AsyncEndpoint</code> result.  You must use the returned endpoint
 * in all future communications.
 * </p>
 * <p>
 * You can test if AsyncEndpointSecurity is available with the
 * <code>isAvailable</code> method.  You may wish to catch exceptions from
 * the <code>secureServer</code> and <code>secureClient</code> methods instead.
 * </p>
 *
 * @see EndpointSecurity
 * @see AbstractEndpointSecurity
 */
public class AsyncEndpointSecurity extends AbstractEndpointSecurity
{
	private static boolean				enabled = true;

	private AsyncEndpointSecurity()
	{
		// all members are static!
	}

	/**
	 * Set the enabled status of the AsyncEndpointSecurity APIs.  The flag
	 * is consulted on Java 1.4.
	 *
	 * @param enable if true, security will be enabled, otherwise disabled
	 */
	public static void setEnabled(boolean enable)
	{
		enabled = enable;
	}

	/**
	 * Return the enabled status of the AsyncEndpointSecurity APIs.
	 *
	 * @return true if AsyncSecurity calls will be processed, false otherwise
	 */
	public static boolean isEnabled()
	{
		return enabled;
	}

	/**
	 * Test if AsyncEndpointSecurity is available or not.
	 *
	 * @return <code>true</code> if AsyncEndpointSecurity calls can be made
	 */
	public static boolean isAvailable()
	{
		try
		{
			setup();

			// in 1.4 it is based on an enable flag
			if (Platform.checkJavaVersion("1.4*"))
			{
				return enabled;
			}
			else if (Platform.checkJavaVersion("1.5+"))
			{
				return createEngine != null;
			}
			else
			{
				return AbstractEndpointSecurity.isAvailable();
			}
		}
		catch (Throwable t)
		{
			return false;
		}
	}

	/**
	 * Check whether the peer of an endpoint is starting an SSL handshake,
	 * by examining the first bytes read from it.  The bytes read are pushed
	 * back onto the endpoint before the listener is called.
	 *
	 * @param aep existing endpoint whose peer is to be checked
	 * @param asl the listener for query result callback
	 */
	public static void isSecureCaller(AsyncEndpoint aep,
					  AsyncSecurityListener asl)
	{
		SSLCheck check = new SSLCheck(aep, asl);

		check.execute();
	}

	/**
	 * Creates a secure server-side endpoint.
	 *
	 * @param aep the current endpoint
	 * @param keystore the key storage to use
	 * @param keypass the pass phrase for keys
	 * @param truststore a file containing (trusted) certificates
	 * @param trustpass a pass phrase unlocking the truststore
	 * @param authClient true if the client is to be authenticated
	 * @param listener a listener to receive the connect callback
	 * @return the secured endpoint
	 * @throws IOException if an I/O error occurs
	 * @throws FileNotFoundException if the need files cannot be found or read
	 * @throws EndpointSecurityException if the endpoint is already secure or
	 *                                   the SSL endpoint cannot be created
	 */
	public static AsyncEndpoint secureServer(AsyncEndpoint aep, File keystore,
			char[] keypass, File truststore, char[] trustpass,
			boolean authClient,
			AsyncSecurityListener listener)
		throws	IOException, FileNotFoundException, EndpointSecurityException
	{
		if (aep.isSecure())
		{
			throw new EndpointSecurityException("Endpoint is already secure.");
		}

		// Filter layers are peeled off only to choose a path. The SSL endpoint still wraps the
		// caller's aep, so callers must keep using the returned endpoint.
		AsyncEndpoint	actual = aep;

		while (actual instanceof FilterAsyncEndpoint)
		{
			actual = ((FilterAsyncEndpoint)actual).real;
		}

		// if this is a threaded endpoint, we're off to EndpointSecurity
		if (actual instanceof ThreadedAsyncEndpoint)
		{
			ThreadedAsyncEndpoint		thread = (ThreadedAsyncEndpoint)actual;
			// At most 64 bytes are recovered here, which is enough to cover what the SSLCheck
			// buffer can hold for the signatures it checks.
			byte[]						peeked = new byte[64];
			int							n = thread.reread(peeked, 0, peeked.length);

			// bytes peeked by isSecureCaller go back where the SSL socket reads
			if (n > 0)
				((PushbackInputStream)thread.istr).unread(peeked, 0, n);

			// This wrapping must follow the unread above, so the new secure endpoint sees the
			// bytes that isSecureCaller consumed.
			thread.ep = EndpointSecurity.secureServer(thread.ep, keystore, keypass, truststore, trustpass, authClient);
			// The cached streams are replaced as well. Keeping the old ones would let reads and
			// writes bypass the secured endpoint.
			thread.istr = thread.ep.getInputStream();
			thread.ostr = thread.ep.getOutputStream();

			String						alg = EndpointSecurity.getCipher(thread.ep);

			thread.secure = true;

			// The listener is notified only after the streams and the secure flag are updated, so
			// it sees a fully secured endpoint.
			AsyncSecureRequest			req = new AsyncSecureRequest(aep, listener);

			req.dispatch(alg);
		}
		else
		{
			// setup the SSL pipe ...
			Object context  = getContext(keystore, keypass, truststore, trustpass);
			Object engine   = getSSLEngine(context);

			return getServerEndpoint(aep, engine, authClient, listener);
		}

		// The threaded path secures the endpoint in place, so the caller's own aep is returned.
		return aep;
	}

	/**
	 * Creates a secure client-side endpoint.
	 *
	 * @param aep the current endpoint
	 * @param listener a listener to receive the connect callback
	 * @return the secured endpoint
	 * @throws IOException if an I/O error occurs
	 * @throws EndpointSecurityException if the endpoint is already secure or
	 *                                   the SSL endpoint cannot be created
	 */
	public static AsyncEndpoint secureClient(AsyncEndpoint aep,
			AsyncSecurityListener listener)
		throws	IOException, EndpointSecurityException
	{
		if (aep.isSecure())
		{
			throw new EndpointSecurityException("Endpoint is already secure.");
		}

		// if this is a threaded endpoint, we're off to EndpointSecurity
		if (aep instanceof ThreadedAsyncEndpoint)
		{
			ThreadedAsyncEndpoint		thread = (ThreadedAsyncEndpoint)aep;

			thread.ep = EndpointSecurity.secureClient(thread.ep, thread.getCalledName(), thread.getCalledPort());
			thread.istr = thread.ep.getInputStream();
			thread.ostr = thread.ep.getOutputStream();

			String						alg = EndpointSecurity.getCipher(thread.ep);

			thread.secure = true;

			AsyncSecureRequest			req = new AsyncSecureRequest(aep, listener);

			req.dispatch(alg);

			return thread;
		}
		else
		{
			// setup SSL layer ...
			Object context = getDefaultContext();
			Object engine  = getSSLEngine(context);

			return getClientEndpoint(aep, engine, listener);
		}
	}

	/**
	 * Verify that the peer certificate chain of an active secure endpoint
	 * matches the destination we think we connected to.  Endpoints that are
	 * not secure are not checked.
	 *
	 * @param aep existing endpoint whose peer is to be checked
	 * @param calledName the DNS name of the peer we think we connected to
	 * @param query an SSL server certificate query
	 * @throws EndpointSecurityException if an exception occurs
	 */
	public static void verifyDestination(AsyncEndpoint aep,
			String calledName,
			SSLTargetQuery query)
		throws	EndpointSecurityException
	{
		if (!aep.isSecure())
		{
			return;
		}

		AsyncEndpoint	actual = aep;

		// Unwrapping stops at the SSL engine endpoint because that layer is the one queried for
		// the certificate chain.
		while ((actual instanceof FilterAsyncEndpoint) && !asyncSSLEndpointCls.isInstance(actual))
		{
			actual = ((FilterAsyncEndpoint)actual).real;
		}

		// This is a threaded endpoint ...
		if (actual instanceof ThreadedAsyncEndpoint)
		{
			ThreadedAsyncEndpoint		thread = (ThreadedAsyncEndpoint)actual;

			EndpointSecurity.verifyDestination(thread.ep, calledName, query);

			return;
		}

		// A secure endpoint that is neither threaded nor an SSL engine endpoint is not checked.
		if (asyncSSLEndpointCls.isInstance(actual))
		{
			X509Certificate[]			chain;

			try
			{
				// Reflection failures and a null chain raise the same exception, and the original
				// cause is not kept.
				chain = (X509Certificate[])getAsyncCertChain.invoke(actual, emptyArgs);

				if (chain == null)
				{
					throw new EndpointSecurityException("Unable to get the certificate chain.");
				}
			}
			catch (Throwable t)
			{
				throw new EndpointSecurityException("Unable to get the certificate chain.");
			}

			// The address is taken from the caller's outer endpoint, not from the unwrapped one.
			verifyDestination(aep.getInetAddress(), chain, calledName, query);
		}

		return;
	}

	// create an SSL engine from the given context via reflection
	private static Object getSSLEngine(Object context)
		throws	EndpointSecurityException
	{
		// Checked here so callers get an EndpointSecurityException rather than a
		// NullPointerException from invoke.
		if (createEngine == null)
		{
			throw new EndpointSecurityException("AsyncEndpointSecurity is not available.");
		}

		try
		{
			return createEngine.invoke(context, emptyArgs);
		}
		catch (IllegalAccessException iax)
		{
			throw new EndpointSecurityException("Unable to create ssl engine - " + iax.getMessage());
		}
		catch (InvocationTargetException itx)
		{
			throw new EndpointSecurityException(itx.getCause().getMessage());
		}
	}

	// create a client SSL endpoint ...
	private static AsyncEndpoint getClientEndpoint(AsyncEndpoint real, Object engine,
			AsyncSecurityListener listener)
		throws	EndpointSecurityException
	{
		Object[]						args = {real, engine, listener};

		try
		{
			return (AsyncEndpoint)clientAsyncSSLEndpoint.newInstance(args);
		}
		catch (InstantiationException ix)
		{
			throw new EndpointSecurityException(ix.getCause().getMessage());
		}
		catch (IllegalAccessException iax)
		{
			throw new EndpointSecurityException("Unable to create ssl endpoint - " + iax.getMessage());
		}
		catch (InvocationTargetException itx)
		{
			throw new EndpointSecurityException(itx.getCause().getMessage());
		}
	}

	// create a server SSL endpoint ...
	private static AsyncEndpoint getServerEndpoint(AsyncEndpoint real, Object engine, boolean authClient,
			AsyncSecurityListener listener)
		throws	EndpointSecurityException
	{
		// The boolean is boxed because reflective construction takes object arguments. The order
		// must match the constructor's parameter order.
		Object[]						args = {real, engine, new Boolean(authClient),  listener};

		try
		{
			return (AsyncEndpoint)serverAsyncSSLEndpoint.newInstance(args);
		}
		catch (InstantiationException ix)
		{
			throw new EndpointSecurityException(ix.getCause().getMessage());
		}
		catch (IllegalAccessException iax)
		{
			throw new EndpointSecurityException("Unable to create ssl endpoint - " + iax.getMessage());
		}
		catch (InvocationTargetException itx)
		{
			throw new EndpointSecurityException(itx.getCause().getMessage());
		}
	}

	/**
	 * Matches the peer's first bytes against handshake signatures, one byte at a time. A signature
	 * is dropped at its first mismatch. The check ends with true when one signature matches fully
	 * and with false when all are dropped. off counts consumed bytes and len the bytes still
	 * wanted.
	 */
	static class SSLCheck extends AsyncIOAdapter
	{
		AsyncSecurityListener		asl;
		AsyncEndpoint				aep;
		int							timeout;
		int							off = 0;
		int							len = 0;
		int							checking = 0;
		byte[]						buffer;

		int[][]						signatures = {V2HANDSHAKE, V3HANDSHAKE};
		/**
		 * This is the count of non-null entries in signatures.
		 */
		int							nActive = signatures.length;

		public SSLCheck(AsyncEndpoint aep, AsyncSecurityListener asl)
		{
			this.aep = aep;
			this.asl = asl;

			// calculate max len
			for (int i = 0; i < signatures.length; i ++)
			{
				// len starts at the longest signature's length, so reads never run past the end of
				// buffer.
				if (signatures[i].length > len)
				{
					len = signatures[i].length;
				}
			}

			buffer = new byte[len];
		}

		public void readComplete(AsyncIORequest req)
		{
			try
			{
				int					n = req.finishRequest();

				while (true)
				{
					// returns false once a result has been reported ...
					if (!processRead(n))
					{
						break;
					}

					// Each read continues at off in the same buffer. A result of zero or less ends
					// the loop and leaves resumption to the readComplete callback.
					if ((n = aep.beginRead(buffer, off, len, this)) <= 0)
					{
						break;
					}
				}
			}
			catch (Throwable t)
			{
				report(false);
			}
		}

		public void execute()
		{
			int			n = 0;

			try
			{
				// The caller's timeout is saved so report can restore it; a 2000 timeout applies
				// only while checking.
				timeout = aep.getTimeout();

				aep.setTimeout(2000);

				while (true)
				{
					if ((n = aep.beginRead(buffer, off, len, this)) <= 0)
					{
						break;
					}

					// returns false once a result has been reported ...
					if (!processRead(n))
					{
						break;
					}
				}
			}
			catch (Throwable t)
			{
				// Any exception, including a failed read, reports false.
				report(false);
			}
		}

		private void report(boolean value)
		{
			// The timeout is restored and the consumed bytes are pushed back before the listener
			// runs, so the listener sees the endpoint as it was.
			aep.setTimeout(timeout);

			// push back the bytes consumed by the check
			aep.unread(buffer, 0, off);

			try
			{
				// A listener exception is logged rather than thrown, so the caller's catch cannot
				// issue a second report.
				asl.isSecureCallerComplete(aep, value);
			}
			catch (Throwable t)
			{
				Debug.exception(this, "report", t, true);
			}
		}

		private boolean processRead(int n)
		{
			int				c;
			int				i;

			while (n > 0)
			{
				// The byte is masked to 0..255 because Java bytes are signed.
				c = buffer[off] & 0xFF;

				for (i = 0; i < signatures.length; i ++)
				{
					if (signatures[i] != null)
					{
						if (NetDebug.SSL_CALLER.show())
							Debug.message(this, "processRead", "Checking signature " + i +
										  ": sig=" + signatures[i][off] +
										  ", read=" + c);

						if (!checkSignature(c, signatures[i][off]))
						{
							if (NetDebug.SSL_CALLER.show())
								Debug.message(this, "processRead", "Aborting signature " + i);

							signatures[i] = null;
							nActive --;

							// no signature left to match ...
							if (nActive == 0)
							{
								if (NetDebug.SSL_CALLER.show())
									Debug.message(this, "processRead", "No matching signature found.");

								// The rest of this read is counted too, so report unreads every
								// byte received. Example: n=3 at off=1 makes off 4, and
								// buffer[0..4) is pushed back.
								off += n;
								len -= n;

								report(false);
								return false;
							}
						}
						else if (off == signatures[i].length - 1)
						{
							// we have a match
							if (NetDebug.SSL_CALLER.show())
								Debug.message(this, "processRead", "Matched signature " + i);

							off += n;
							len -= n;

							report(true);
							return false;
						}
					}
                                        else if (NetDebug.SSL_CALLER.show())
                                        {
						Debug.message(this, "processRead", "Skipping signature " + i);
                                        }
				}

				n --;
				len --;
				off ++;
			}

			// Returning true means more bytes are needed and the caller issues another read.
			return true;
		}
	}
}
