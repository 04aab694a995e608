package com.dormelio.net;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * SSL on blocking endpoints through EndpointSecurity, with key and trust stores made by keytool.
 */
public class EndpointSecurityTest {

	/** Password of both stores made by makeStores. */
	public static final String STORE_PASS = "storepass";

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/**
	 * Makes, with keytool, a key store holding an RSA key with a self-signed certificate for CN=localhost
	 * (alias "localhost") and a trust store holding that certificate, both PKCS12 with password STORE_PASS.
	 *
	 * @return { key store, trust store } in dir.
	 */
	public static File[] makeStores(File dir) throws Exception {
		File ks = new File(dir, "keystore.p12");
		File ts = new File(dir, "truststore.p12");
		File cer = new File(dir, "localhost.cer");
		// The certificate is self-signed and valid for 2 days, which is enough for one run.
		keytool("-genkeypair", "-alias", "localhost", "-keyalg", "RSA", "-keysize", "2048", "-validity", "2",
			"-dname", "CN=localhost", "-keystore", ks.getPath());
		keytool("-exportcert", "-alias", "localhost", "-file", cer.getPath(), "-keystore", ks.getPath());
		// -noprompt keeps keytool from waiting on stdin to confirm trusting the certificate.
		keytool("-importcert", "-noprompt", "-alias", "localhost", "-file", cer.getPath(), "-keystore", ts.getPath());
		return new File[] {ks, ts};
	}

	private static void keytool(String... args) throws Exception {
		// cmd[0] is the tool and the 6 tail entries follow the args. For example, 3 args give 1 +
		// 3 + 6 = 10 entries.
		String[] cmd = new String[args.length + 7];
		// This is the keytool of the JVM running the test.
		cmd[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
		System.arraycopy(args, 0, cmd, 1, args.length);
		String[] tail = {"-storetype", "PKCS12", "-storepass", STORE_PASS, "-keypass", STORE_PASS};
		System.arraycopy(tail, 0, cmd, args.length + 1, tail.length);
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		// The output is read before waitFor so that a full pipe cannot stall the tool. It becomes
		// the failure message.
		String out = new String(p.getInputStream().readAllBytes());
		assertEquals(out, 0, p.waitFor());
	}

	@Test(timeout = 30000)
	public void secureClientAndServerExchangeBytes() throws Exception {
		final File[] st = makeStores(tmp.getRoot());
		final char[] pw = STORE_PASS.toCharArray();
		final EndpointListener listener = new EndpointListener("Direct", 0);
		try {
			int port = listener.getLocalPort();
			final boolean[] sslCaller = new boolean[1];
			// accept and the server handshake block until the client side runs, so they go on
			// another thread.
			FutureTask<Endpoint> serverSide = new FutureTask<Endpoint>(new Callable<Endpoint>() {
				public Endpoint call() throws Exception {
					Endpoint ep = listener.accept();
					// Checked before secureServer, while the client's first handshake bytes are
					// still unread.
					sslCaller[0] = EndpointSecurity.isSecureCaller(ep);
					return EndpointSecurity.secureServer(ep, st[0], pw, st[1], pw, false);
				}
			});
			new Thread(serverSide).start();
			Endpoint client = EndpointSecurity.secureClient(EndpointCaller.direct("127.0.0.1", port),
				st[0], pw, st[1], pw, "localhost", port);
			Endpoint server = serverSide.get();
			assertTrue(sslCaller[0]);

			client.getOutputStream().write("ping".getBytes());
			client.getOutputStream().flush();
			byte[] got = new byte[4];
			new DataInputStream(server.getInputStream()).readFully(got);
			assertEquals("ping", new String(got));
			OutputStream out = server.getOutputStream();
			out.write("pong".getBytes());
			out.flush();
			new DataInputStream(client.getInputStream()).readFully(got);
			assertEquals("pong", new String(got));

			assertTrue(EndpointSecurity.isSecure(client));
			assertTrue(EndpointSecurity.isSecure(server));
			assertNotNull(EndpointSecurity.getCipher(client));
			assertEquals(EndpointSecurity.getCipher(client), EndpointSecurity.getCipher(server));

			EndpointSecurity.verifyDestination(client, "localhost", null);
			final String[] asked = new String[1];
			try {
				// The query is shown "localhost", the certificate's name, and refuses, so this
				// throws.
				EndpointSecurity.verifyDestination(client, "127.0.0.1", query(asked, false));
				fail("a refused target passed");
			} catch (EndpointSecurityException expected) {
			}
			assertEquals("localhost", asked[0]);
			// The same mismatch passes when the query allows it.
			EndpointSecurity.verifyDestination(client, "127.0.0.1", query(asked, true));
			try {
				// CN=localhost does not cover a host under it, and with no query that is refused.
				EndpointSecurity.verifyDestination(client, "www.localhost", null);
				fail("a host under the certificate's name passed");
			} catch (EndpointSecurityException expected) {
			}

			client.close();
			server.close();
		} finally {
			listener.close();
		}
	}

	/** A query that records the certificate name it is shown and answers allow. */
	static SSLTargetQuery query(final String[] asked, final boolean allow) {
		return new SSLTargetQuery() {
			public boolean allowConnection(String targetName, InetAddress targetAddr, String certName,
					CertPrincipals[] certChain) {
				asked[0] = certName;
				return allow;
			}
		};
	}

	@Test(timeout = 10000)
	public void plainCallerIsNotSecureAndKeepsItsBytes() throws Exception {
		EndpointListener listener = new EndpointListener("Direct", 0);
		try {
			Endpoint client = EndpointCaller.direct("127.0.0.1", listener.getLocalPort());
			Endpoint server = listener.accept();
			client.getOutputStream().write("GET / HTTP/1.0".getBytes());
			client.getOutputStream().flush();
			assertFalse(EndpointSecurity.isSecureCaller(server));
			// 14 is the length of "GET / HTTP/1.0".
			byte[] got = new byte[14];
			new DataInputStream(server.getInputStream()).readFully(got);
			assertEquals("GET / HTTP/1.0", new String(got));
			client.close();
			server.close();
		} finally {
			listener.close();
		}
	}

	@Test(timeout = 30000)
	public void checkKeyStoreKnowsThePassword() throws Exception {
		File ks = makeStores(tmp.getRoot())[0];
		assertTrue(EndpointSecurity.checkKeyStore(ks, STORE_PASS.toCharArray()));
		// A wrong password gives false, not an exception.
		assertFalse(EndpointSecurity.checkKeyStore(ks, "wrong".toCharArray()));
	}
}
