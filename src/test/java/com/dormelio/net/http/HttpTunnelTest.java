package com.dormelio.net.http;

import static org.junit.Assert.*;

import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.EndpointException;
import com.dormelio.net.EndpointListener;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.util.crypto.DiffieHellman;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * J2: the HTTP tunnel from EndpointCaller.tunnel(..., "http", ...) to the
 * blocking gateway of an EndpointListener("Http,Direct", port).
 */
public class HttpTunnelTest {

	/**
	 * Open a tunnel to a gateway on loopback whose session echoes what it
	 * gets, send more than 64 KiB through it and read the echo back; both
	 * ends must be in the duplex mode expected.
	 */
	private static void echoThroughTunnel(String options, boolean fullDuplex) throws Exception {
		final EndpointListener gateway = new EndpointListener("Http,Direct", 0);
		final ArrayBlockingQueue accepted = new ArrayBlockingQueue(1);
		try {
			Thread echo = new Thread() {
				public void run() {
					try {
						Endpoint session = gateway.accept();
						accepted.add(session);
						InputStream in = session.getInputStream();
						OutputStream out = session.getOutputStream();
						byte[] buf = new byte[8192];
						for (int n; (n = in.read(buf)) > 0; ) {
							out.write(buf, 0, n);
							out.flush();
						}
					} catch (Exception ex) {
						// the client has gone
					}
				}
			};
			echo.setDaemon(true);
			echo.start();

			int port = gateway.getLocalPort();
			Endpoint client = EndpointCaller.tunnel("127.0.0.1", port, "127.0.0.1", port, "http", options);
			final byte[] sent = new byte[150000];
			new Random(2).nextBytes(sent);
			final OutputStream out = client.getOutputStream();
			Thread writer = new Thread() {
				public void run() {
					try {
						out.write(sent);
						out.flush();
					} catch (Exception ex) {
						ex.printStackTrace();
					}
				}
			};
			writer.setDaemon(true);
			writer.start();
			byte[] got = new byte[sent.length];
			new DataInputStream(client.getInputStream()).readFully(got);
			assertArrayEquals(sent, got);
			Endpoint session = (Endpoint) accepted.poll(5, TimeUnit.SECONDS);
			assertTrue(session instanceof HttpSession);
			assertEquals(fullDuplex, session.isFullDuplex());
			assertEquals(fullDuplex, client.isFullDuplex());
			client.close();
		} finally {
			gateway.close();
		}
	}

	@Test(timeout = 30000)
	public void fullDuplexSessionCarriesDataBothWays() throws Exception {
		echoThroughTunnel(null, true);
	}

	@Test(timeout = 40000)
	public void halfDuplexSessionCarriesDataBothWays() throws Exception {
		echoThroughTunnel("duplex=half", false);
	}

	@Test(timeout = 10000)
	public void plainCallerOnTheSamePortGetsAPlainEndpoint() throws Exception {
		EndpointListener gateway = new EndpointListener("Http,Direct", 0);
		try {
			Endpoint client = EndpointCaller.direct("127.0.0.1", gateway.getLocalPort());
			client.getOutputStream().write("hello".getBytes());
			client.getOutputStream().flush();
			Endpoint server = gateway.accept();
			assertFalse(server instanceof HttpSession);
			// the bytes the Http check peeked come back without waiting for more
			byte[] got = new byte[64];
			assertEquals(5, server.getInputStream().read(got));
			assertEquals("hello", new String(got, 0, 5));
			server.getOutputStream().write("world".getBytes());
			server.getOutputStream().flush();
			new DataInputStream(client.getInputStream()).readFully(got, 0, 5);
			assertEquals("world", new String(got, 0, 5));
			client.close();
			server.close();
		} finally {
			gateway.close();
		}
	}

	/** Timeouts that pass while no accept waits do not fail a later accept. */
	@Test(timeout = 10000)
	public void timeoutWithNoAcceptWaitingIsNotKept() throws Exception {
		EndpointListener gateway = new EndpointListener("Http,Direct", 0);
		try {
			gateway.setSoTimeout(1);
			Thread.sleep(1500);
			Endpoint client = EndpointCaller.direct("127.0.0.1", gateway.getLocalPort());
			client.getOutputStream().write("hello".getBytes());
			client.getOutputStream().flush();
			assertNotNull(gateway.accept());
			client.close();
		} finally {
			gateway.close();
		}
	}

	/**
	 * An INIT whose challenge is not hex is answered like any other: a JOIN
	 * releases the gateway's challenge, and the JOIN's key does not pass.
	 */
	@Test(timeout = 10000)
	public void challengeThatIsNotHexIsAnsweredAndNoKeyPasses() throws Exception {
		EndpointListener gateway = new EndpointListener("Http,Direct", 0);
		try {
			int port = gateway.getLocalPort();
			int len = DiffieHellman.getChallengeLength();
			Endpoint init = EndpointCaller.direct("127.0.0.1", port);
			DataOutputStream out = new DataOutputStream(init.getOutputStream());
			new NetHttpRequest("127.0.0.1", port, 0, NetHttpRequest.REQ_INIT, 0, 0, len, false).send(out);
			out.write(new String(new char[len]).replace('\0', 'z').getBytes());
			DataInputStream in = new DataInputStream(init.getInputStream());
			assertEquals(200, new NetHttpResponse(in).getCode());
			int session = in.readInt();

			Endpoint join = EndpointCaller.direct("127.0.0.1", port);
			out = new DataOutputStream(join.getOutputStream());
			new NetHttpRequest("127.0.0.1", port, 0, NetHttpRequest.REQ_JOIN, session, 1,
				DiffieHellman.getKeyLength(), false).send(out);
			in.readFully(new byte[len]);
			out.write(new byte[DiffieHellman.getKeyLength()]);
			assertEquals(403, new NetHttpResponse(new DataInputStream(join.getInputStream())).getCode());
			join.close();
			init.close();
		} finally {
			gateway.close();
		}
	}

	@Test(expected = EndpointException.class)
	public void unknownTunnelMethodIsRefused() throws Exception {
		EndpointCaller.tunnel("127.0.0.1", 1, "127.0.0.1", 1, "nosuch", null);
	}
}
