package com.dormelio.net;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Test;

/**
 * Async tunnels from AsyncEndpointCaller.getTunnel, "http" through the
 * blocking gateway and "https" through a real squid with Basic auth.
 */
public class AsyncTunnelTest {

	/** Records each completion as its kind, or its kind and the failure. */
	static class Done implements AsyncIOListener {
		/**
		 * Holds Strings: the kind alone, or the kind, a space and the exception text.
		 */
		final LinkedBlockingQueue results = new LinkedBlockingQueue();

		private void done(String kind, AsyncIORequest req) {
			try {
				req.finishRequest();
				results.add(kind);
			} catch (IOException ex) {
				results.add(kind + " " + ex);
			}
		}

		public void readComplete(AsyncIORequest req) {
			done("read", req);
		}

		public void writeComplete(AsyncIORequest req) {
			done("write", req);
		}

		public void connectComplete(AsyncIORequest req) {
			done("connect", req);
		}

		public void closeComplete(AsyncIORequest req) {
			done("close", req);
		}

		Object next() throws InterruptedException {
			// Returns null after 10 s, so the comparison fails instead of hanging.
			return results.poll(10, TimeUnit.SECONDS);
		}
	}

	@After
	public void clearProvider() {
		// The provider is held by EndpointCaller for every test, so it is cleared for the next
		// one.
		EndpointCaller.setProxyAuthDataSource(null);
	}

	/** Connect the tunnel endpoint, send "ping" to the accepted end and read "pong" back. */
	private static void connectAndCarryBytes(AsyncEndpoint client, String host, int port,
			EndpointListener target) throws Exception {
		Done lst = new Done();
		client.beginConnect(host, port, lst);
		assertEquals("connect", lst.next());
		Endpoint server = target.accept();
		byte[] got = new byte[4];
		client.beginWriteFully("ping".getBytes(), lst);
		assertEquals("write", lst.next());
		new DataInputStream(server.getInputStream()).readFully(got);
		assertEquals("ping", new String(got));
		OutputStream out = server.getOutputStream();
		out.write("pong".getBytes());
		out.flush();
		got = new byte[4];
		client.beginReadFully(got, lst);
		assertEquals("read", lst.next());
		assertEquals("pong", new String(got));
		client.beginClose(lst);
		assertEquals("close", lst.next());
		server.close();
	}

	@Test(timeout = 30000)
	public void httpTunnelThroughGatewayCarriesBytes() throws Exception {
		EndpointListener gateway = new EndpointListener("Http", 0);
		try {
			int port = gateway.getLocalPort();
			AsyncEndpoint client = AsyncEndpointCaller.getTunnel("http", null, "127.0.0.1", port);
			// The tunnel's destination is the gateway's own port. gateway.accept() yields the end
			// that receives the bytes.
			connectAndCarryBytes(client, "127.0.0.1", port, gateway);
		} finally {
			gateway.close();
		}
	}

	/** Without credentials the tunnel fails; with them, the same endpoint connects. */
	@Test(timeout = 30000)
	public void httpsTunnelThroughSquidCarriesBytes() throws Exception {
		SquidProxy squid = SquidProxy.start(false);
		EndpointListener target = new EndpointListener("Direct", 0);
		try {
			AsyncEndpoint client = AsyncEndpointCaller.getTunnel("https", null, "127.0.0.1", squid.getPort());
			Done lst = new Done();
			client.beginConnect("127.0.0.1", target.getLocalPort(), lst);
			// The squid requires Basic auth, so with no provider the connect completes with an
			// error.
			assertTrue(String.valueOf(lst.next()).startsWith("connect "));
			// The provider is set only after the failure; the same client endpoint then connects
			// with these credentials.
			EndpointCaller.setProxyAuthDataSource(new ProxyAuthDataProvider() {
				public boolean getProxyAuthData(ProxyAuthData data) {
					data.setAuthData(SquidProxy.USER, SquidProxy.PASSWORD);
					return true;
				}
			});
			connectAndCarryBytes(client, "127.0.0.1", target.getLocalPort(), target);
		} finally {
			target.close();
			squid.stop();
		}
	}

	/** A tunnel that cannot be opened is reported to the listener; an unknown method is not available. */
	@Test(timeout = 30000)
	public void failedTunnelIsReportedAndUnknownMethodUnavailable() throws Exception {
		int dead;
		// The port is freed on close, so nothing listens there and the connect is refused.
		try (ServerSocket s = new ServerSocket(0)) {
			dead = s.getLocalPort();
		}
		Done lst = new Done();
		AsyncEndpoint client = AsyncEndpointCaller.getTunnel("http", null, "127.0.0.1", dead);
		client.beginConnect("127.0.0.1", dead, lst);
		assertTrue(String.valueOf(lst.next()).startsWith("connect java.net.ConnectException"));
		assertFalse(client.isConnected());
		assertFalse(AsyncEndpointCaller.isTunnelMethodAvailable("nosuch"));
	}
}
