package com.dormelio.net;

import static org.junit.Assert.*;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.dormelio.net.AsyncEndpointTest.Rec;
import com.dormelio.net.AsyncEndpointTest.Srv;
import com.dormelio.net.nio.SelectorAsyncServerEndpoint;

/**
 * SSL on async endpoints through AsyncEndpointSecurity, selector pair and threaded pair, with key and
 * trust stores made by keytool; the client trusts the test certificate through javax.net.ssl.trustStore.
 */
public class AsyncEndpointSecurityTest {

	@ClassRule
	public static TemporaryFolder tmp = new TemporaryFolder();

	private static File[] stores;

	@BeforeClass
	public static void trustTheTestCertificate() throws Exception {
		// stores[0] is the key store the server end uses; stores[1] is the trust store that holds
		// its certificate and that the client takes from the properties below.
		stores = EndpointSecurityTest.makeStores(tmp.getRoot());
		System.setProperty("javax.net.ssl.trustStore", stores[1].getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", EndpointSecurityTest.STORE_PASS);
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		// setup() makes the default factory once per JVM: make it again with this trust store
		AbstractEndpointSecurity.setupComplete = false;
	}

	@AfterClass
	public static void forgetTheTestCertificate() {
		System.clearProperty("javax.net.ssl.trustStore");
		System.clearProperty("javax.net.ssl.trustStorePassword");
		System.clearProperty("javax.net.ssl.trustStoreType");
		// Reset again so a later test class makes the default factory without this trust store.
		AbstractEndpointSecurity.setupComplete = false;
	}

	/** Records the results of the security calls: the cipher, the IOException or the isSecureCaller answer. */
	static class Sec implements AsyncSecurityListener {
		/**
		 * One queue per end takes both kinds of results in arrival order: on the server end, the
		 * isSecureCaller answer comes before the cipher.
		 */
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();

		public void secureComplete(AsyncSecureRequest req) {
			try {
				// The cipher on success. A failure is queued as the exception so that the
				// handshake assertion can show it.
				done.add(req.finishRequest());
			} catch (IOException iox) {
				done.add(iox);
			}
		}

		public void isSecureCallerComplete(AsyncEndpoint aep, boolean secure) {
			done.add(secure);
		}

		Object next() throws InterruptedException {
			Object o = done.poll(10, TimeUnit.SECONDS);
			assertNotNull("no security callback", o);
			return o;
		}
	}

	@Test(timeout = 30000)
	public void selectorPairSecuredExchanges() throws Exception {
		secureExchange(new SelectorAsyncServerEndpoint(), AsyncEndpointCaller.getDirect());
	}

	@Test(timeout = 30000)
	public void threadedPairSecuredExchanges() throws Exception {
		secureExchange(new ThreadedAsyncServerEndpoint(), new ThreadedAsyncEndpoint());
	}

	/** A plain caller is no SSL caller and its bytes stay to be read; a plain endpoint is not verified. */
	@Test(timeout = 10000)
	public void plainCallerAndPlainEndpoint() throws Exception {
		AsyncServerEndpoint sep = new SelectorAsyncServerEndpoint();
		Srv srv = new Srv();
		sep.listenOn("direct", freePort(), 50, InetAddress.getByName("127.0.0.1"), srv);
		try {
			AsyncEndpoint client = AsyncEndpointCaller.getDirect();
			Rec cl = new Rec(), sl = new Rec();
			client.beginConnect("127.0.0.1", sep.getLocalPort(), cl);
			assertEquals(0, cl.next("connect"));
			AsyncEndpoint server = srv.accepted.poll(10, TimeUnit.SECONDS);
			byte[] hello = "GET / HTTP/1.0\r\n".getBytes();
			// The bytes are sent before isSecureCaller so that it has a first message to judge.
			// The read after it checks that the check consumed none of them.
			assertTrue(client.beginWriteFully(hello, cl));

			Sec ss = new Sec();
			AsyncEndpointSecurity.isSecureCaller(server, ss);
			assertEquals(Boolean.FALSE, ss.next());
			byte[] got = new byte[hello.length];
			// beginReadFully returns true when the read finished at once, and then no read
			// completion comes.
			if (!server.beginReadFully(got, sl)) {
				assertEquals(hello.length, sl.next("read"));
			}
			assertArrayEquals(hello, got);

			String[] asked = new String[1];
			// A plain endpoint returns without asking the query, so asked[0] stays null.
			AsyncEndpointSecurity.verifyDestination(client, "elsewhere", EndpointSecurityTest.query(asked, false));
			assertNull(asked[0]);
			client.beginClose(cl);
			cl.next("close");
			server.beginClose(sl);
			sl.next("close");
		} finally {
			sep.beginClose();
		}
	}

	/**
	 * Connects, checks the caller, secures both ends (the client on its own thread, as the threaded one blocks;
	 * the server through a filter endpoint), then checks the cipher and the destinations (the caller gave no
	 * certificate) and sends more than 64 KiB each way.
	 */
	private void secureExchange(AsyncServerEndpoint sep, final AsyncEndpoint client) throws Exception {
		final char[] pw = EndpointSecurityTest.STORE_PASS.toCharArray();
		Srv srv = new Srv();
		sep.listenOn("direct", freePort(), 50, InetAddress.getByName("127.0.0.1"), srv);
		try {
			Rec cl = new Rec(), sl = new Rec();
			client.beginConnect("127.0.0.1", sep.getLocalPort(), cl);
			assertEquals(0, cl.next("connect"));
			AsyncEndpoint plain = srv.accepted.poll(10, TimeUnit.SECONDS);
			assertNotNull("no connection accepted", plain);

			final Sec cs = new Sec(), ss = new Sec();
			FutureTask<AsyncEndpoint> securing = new FutureTask<AsyncEndpoint>(new Callable<AsyncEndpoint>() {
				public AsyncEndpoint call() throws Exception {
					return AsyncEndpointSecurity.secureClient(client, cs);
				}
			});
			// The handshake needs both ends, so a client that blocks here would wait for a server
			// end that is not secured yet.
			new Thread(securing).start();
			// This must run before secureServer: it judges the caller by the bytes the client's
			// handshake has already sent.
			AsyncEndpointSecurity.isSecureCaller(plain, ss);
			assertEquals(Boolean.TRUE, ss.next());
			AsyncEndpoint server = AsyncEndpointSecurity.secureServer(new FilterAsyncEndpoint(plain), stores[0], pw,
				stores[1], pw, false, ss);
			AsyncEndpoint sc = securing.get(10, TimeUnit.SECONDS);

			// The client end's first result is the cipher, or the IOException if the handshake
			// failed.
			Object cipher = cs.next();
			assertTrue("handshake failed: " + cipher, cipher instanceof String);
			assertEquals(cipher, ss.next());
			assertTrue(sc.isSecure());
			assertTrue(server.isSecure());
			assertEquals(cipher, sc.getCipher());
			assertEquals(cipher, server.getCipher());

			// The certificate is for CN=localhost, so this name matches and the null query is
			// never used.
			AsyncEndpointSecurity.verifyDestination(sc, "localhost", null);
			String[] asked = new String[1];
			try {
				// The query is shown the certificate's name "localhost" and refuses, so
				// verifyDestination throws.
				AsyncEndpointSecurity.verifyDestination(sc, "127.0.0.1", EndpointSecurityTest.query(asked, false));
				fail("a refused target passed");
			} catch (EndpointSecurityException expected) {
			}
			assertEquals("localhost", asked[0]);
			try {
				// The client secured without a certificate of its own, so the server end has
				// nothing to verify even for the right name.
				AsyncEndpointSecurity.verifyDestination(server, "localhost", null);
				fail("a caller without a certificate passed");
			} catch (EndpointSecurityException expected) {
			}

			// Each send moves BIG (256 KiB) bytes, so every record boundary is crossed many times
			// each way.
			AsyncEndpointTest.send(sc, cl, server, sl);
			AsyncEndpointTest.send(server, sl, sc, cl);

			sc.beginClose(cl);
			assertEquals(0, cl.next("close"));
			server.beginClose(sl);
			sl.next("close");
		} finally {
			sep.beginClose();
		}
	}

	/**
	 * Binds port 0 to get a free number, then releases it so listenOn can bind it.
	 */
	private static int freePort() throws IOException {
		ServerSocket s = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		int port = s.getLocalPort();
		s.close();
		return port;
	}
}
