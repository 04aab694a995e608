package com.dormelio.net.https;

import static org.junit.Assert.*;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointListener;
import com.dormelio.net.ProxyAuthData;
import com.dormelio.net.ProxyAuthDataProvider;
import com.dormelio.net.ProxyAuthDataStore;
import com.dormelio.net.SquidProxy;
import com.dormelio.util.I18n;

import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.After;
import org.junit.Test;

/**
 * "https" tunnels (CONNECT) through a real squid with Basic and Digest
 * proxy authentication, to a direct listener on loopback.
 */
public class HttpsProxyTest {

	/** Answers with the given passwords in turn, then gives up. */
	static class Provider implements ProxyAuthDataProvider {
		final String[] passwords;
		int calls = 0;

		Provider(String... passwords) {
			this.passwords = passwords;
		}

		public synchronized boolean getProxyAuthData(ProxyAuthData data) {
			// calls counts every call, including the one that gives up: with n passwords, call n +
			// 1 returns false and calls ends at n + 1.
			if (calls++ == passwords.length) {
				return false;
			}
			data.setAuthData(SquidProxy.USER, passwords[calls - 1]);
			return true;
		}
	}

	@After
	public void clearProvider() {
		// The source is static and would otherwise carry over into the next test.
		EndpointCaller.setProxyAuthDataSource(null);
	}

	/** Open a tunnel through squid to a direct listener, send bytes both ways. */
	private static void tunnelCarriesBytes(boolean digest) throws Exception {
		SquidProxy squid = SquidProxy.start(digest);
		EndpointListener target = new EndpointListener("Direct", 0);
		try {
			// "https" opens the tunnel with a CONNECT through squid to the listener's port.
			Endpoint client = EndpointCaller.tunnel("127.0.0.1", target.getLocalPort(),
					"127.0.0.1", squid.getPort(), "https", null);
			Endpoint server = target.accept();
			byte[] got = new byte[4];
			client.getOutputStream().write("ping".getBytes());
			client.getOutputStream().flush();
			new DataInputStream(server.getInputStream()).readFully(got);
			assertEquals("ping", new String(got));
			OutputStream out = server.getOutputStream();
			out.write("pong".getBytes());
			out.flush();
			new DataInputStream(client.getInputStream()).readFully(got);
			assertEquals("pong", new String(got));
			client.close();
			server.close();
		} finally {
			target.close();
			squid.stop();
		}
	}

	@Test(timeout = 20000)
	public void basicTunnelCarriesBytes() throws Exception {
		EndpointCaller.setProxyAuthDataSource(new Provider(SquidProxy.PASSWORD));
		tunnelCarriesBytes(false);
	}

	@Test(timeout = 20000)
	public void digestTunnelCarriesBytes() throws Exception {
		EndpointCaller.setProxyAuthDataSource(new Provider(SquidProxy.PASSWORD));
		tunnelCarriesBytes(true);
	}

	/** A wrong password is asked again; a provider that gives up ends the call. */
	@Test(timeout = 20000)
	public void wrongPasswordThenGivingUpFails() throws Exception {
		Provider provider = new Provider("wrong");
		EndpointCaller.setProxyAuthDataSource(provider);
		SquidProxy squid = SquidProxy.start(false);
		try {
			EndpointCaller.tunnel("127.0.0.1", 9, "127.0.0.1", squid.getPort(), "https", null);
			fail("tunnel opened with a wrong password");
		} catch (IOException ex) {
			// Two calls: the first gives the wrong password, and the second gives up.
			assertEquals(2, provider.calls);
		} finally {
			squid.stop();
		}
	}

	/** A provider that throws fails its own call only: the next one asks again. */
	@Test(timeout = 20000)
	public void providerThatThrowsIsAskedAgain() throws Exception {
		EndpointCaller.setProxyAuthDataSource(new Provider() {
			public synchronized boolean getProxyAuthData(ProxyAuthData data) {
				if (calls++ == 0) {
					// Only the first call throws; the exception reaches the caller as it is.
					throw new IllegalStateException("no display");
				}
				data.setAuthData(SquidProxy.USER, SquidProxy.PASSWORD);
				return true;
			}
		});
		SquidProxy squid = SquidProxy.start(false);
		EndpointListener target = new EndpointListener("Direct", 0);
		try {
			try {
				EndpointCaller.tunnel("127.0.0.1", 9, "127.0.0.1", squid.getPort(), "https", null);
				fail("tunnel opened without credentials");
			} catch (IllegalStateException ex) {
				// the provider's own failure
			}
			// The same provider is asked again and now answers, so this tunnel opens.
			EndpointCaller.tunnel("127.0.0.1", target.getLocalPort(),
					"127.0.0.1", squid.getPort(), "https", null).close();
		} finally {
			target.close();
			squid.stop();
		}
	}

	@Test(timeout = 20000)
	public void noProviderFails() throws Exception {
		String noProvider = new I18n(ProxyAuthDataStore.class).getString("ProxyAuthDataStore.noProvider");
		// The text must differ from its key, so the message check below compares real text.
		assertNotEquals("ProxyAuthDataStore.noProvider", noProvider);
		SquidProxy squid = SquidProxy.start(false);
		try {
			EndpointCaller.tunnel("127.0.0.1", 9, "127.0.0.1", squid.getPort(), "https", null);
			fail("tunnel opened without credentials");
		} catch (IOException ex) {
			assertEquals(noProvider, ex.getMessage());
		} finally {
			squid.stop();
		}
	}

	private static final String AUTH_REQUIRED = "HTTP/1.0 407 Proxy Authentication Required\r\n"
			+ "Content-Length: 0\r\nProxy-Authenticate: ";

	/**
	 * Open a tunnel through a loopback proxy that answers the CONNECT on each
	 * connection with the next response, the last being 200.
	 */
	private static void fakeProxyTunnel(final String... responses) throws Exception {
		final ServerSocket proxy = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		new Thread() {
			public void run() {
				try {
					for (String response : responses) {
						Socket s = proxy.accept();
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
						// Skip the CONNECT request up to its blank line.
						while (in.readLine().length() > 0) {
						}
						s.getOutputStream().write(response.getBytes());
						// Each response closes its connection, so every retry needs a new one.
						s.close();
					}
				} catch (Exception ex) {
				}
			}
		}.start();
		try {
			// The fake proxy only answers and never connects to the target.
			EndpointCaller.tunnel("127.0.0.1", 9, "127.0.0.1", proxy.getLocalPort(), "https", null).close();
		} finally {
			proxy.close();
		}
	}

	/** A header whose last scheme has no parameters is read. */
	@Test(timeout = 20000)
	public void lastSchemeWithoutParameters() throws Exception {
		Provider provider = new Provider(SquidProxy.PASSWORD);
		EndpointCaller.setProxyAuthDataSource(provider);
		// NTLM comes last and has no parameters; Basic is taken from before it.
		fakeProxyTunnel(AUTH_REQUIRED + "Basic realm=\"fake1\", NTLM\r\n\r\n",
				"HTTP/1.0 200 Connection established\r\n\r\n");
		// One call: the Basic credentials are asked for once and accepted.
		assertEquals(1, provider.calls);
	}

	/** A stale nonce is answered with the same credentials, not asked for again. */
	@Test(timeout = 20000)
	public void staleNonceKeepsCredentials() throws Exception {
		Provider provider = new Provider(SquidProxy.PASSWORD);
		EndpointCaller.setProxyAuthDataSource(provider);
		String digest = AUTH_REQUIRED + "Digest realm=\"fake2\", qop=\"auth\", nonce=";
		fakeProxyTunnel(digest + "\"n1\"\r\n\r\n", digest + "\"n2\", stale=true\r\n\r\n",
				"HTTP/1.0 200 Connection established\r\n\r\n");
		// stale=true on the second 407 means the same credentials are sent with nonce n2 without
		// asking the provider again.
		assertEquals(1, provider.calls);
	}
}
