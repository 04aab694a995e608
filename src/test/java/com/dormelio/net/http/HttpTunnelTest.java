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
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The HTTP tunnel from EndpointCaller.tunnel(..., "http", ...) to the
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
		// Capacity 1 is enough: the echo thread accepts a single session and hands it over here.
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
						// read gives -1 once the client closes; an exception also ends the echo.
						for (int n; (n = in.read(buf)) > 0; ) {
							out.write(buf, 0, n);
							out.flush();
						}
					} catch (Exception ex) {
						// the client has gone
					}
				}
			};
			// Daemon, so an echo or writer still blocked does not keep the JVM alive.
			echo.setDaemon(true);
			echo.start();

			int port = gateway.getLocalPort();
			Endpoint client = EndpointCaller.tunnel("127.0.0.1", port, "127.0.0.1", port, "http", options);
			// 150000 bytes, more than 64 KiB.
			final byte[] sent = new byte[150000];
			new Random(2).nextBytes(sent);
			final OutputStream out = client.getOutputStream();
			// Write from another thread, because the echo comes back while sending; writing
			// everything here before reading could block once nothing drains the echo.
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
			// The session is queued right after accept, before any echo, so it is there once the
			// echo has been read.
			Endpoint session = (Endpoint) accepted.poll(5, TimeUnit.SECONDS);
			assertTrue(session instanceof HttpSession);
			assertEquals(fullDuplex, session.isFullDuplex());
			assertEquals(fullDuplex, client.isFullDuplex());
			client.close();
			session.close();
			assertFalse(client.isConnected());
			assertFalse(session.isConnected());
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
			// Write before accept, so the Http,Direct check has bytes to look at.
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
			// 1500 ms lets many 1 ms timeouts pass while no accept is waiting.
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
			// len bytes of 'z', the challenge length but not hex.
			out.write(new String(new char[len]).replace('\0', 'z').getBytes());
			DataInputStream in = new DataInputStream(init.getInputStream());
			assertEquals(200, new NetHttpResponse(in).getCode());
			// The INIT answer starts with the session id.
			int session = in.readInt();

			Endpoint join = EndpointCaller.direct("127.0.0.1", port);
			out = new DataOutputStream(join.getOutputStream());
			new NetHttpRequest("127.0.0.1", port, 0, NetHttpRequest.REQ_JOIN, session, 1,
				DiffieHellman.getKeyLength(), false).send(out);
			// The gateway's challenge comes on the INIT connection only after the JOIN header has
			// been sent.
			in.readFully(new byte[len]);
			out.write(new byte[DiffieHellman.getKeyLength()]);
			assertEquals(403, new NetHttpResponse(new DataInputStream(join.getInputStream())).getCode());
			join.close();
			init.close();
		} finally {
			gateway.close();
		}
	}

	/**
	 * A session joined by hand, whose client never sends data: a read with
	 * a timeout gives up when no read connection comes.
	 */
	@Test(timeout = 10000)
	public void readTimesOutWhenNoReadConnectionComes() throws Exception {
		EndpointListener gateway = new EndpointListener("Http,Direct", 0);
		try {
			int port = gateway.getLocalPort();
			int len = DiffieHellman.getChallengeLength();
			DiffieHellman dh = new DiffieHellman();
			Endpoint init = EndpointCaller.direct("127.0.0.1", port);
			DataOutputStream out = new DataOutputStream(init.getOutputStream());
			new NetHttpRequest("127.0.0.1", port, 0, NetHttpRequest.REQ_INIT, 0, 0, len, false).send(out);
			out.write(dh.getChallenge().getBytes());
			DataInputStream in = new DataInputStream(init.getInputStream());
			assertEquals(200, new NetHttpResponse(in).getCode());
			// The JOIN is built with the session id from the INIT answer; its path is also used to
			// derive the key.
			NetHttpRequest req = new NetHttpRequest("127.0.0.1", port, 0, NetHttpRequest.REQ_JOIN, in.readInt(), 1,
				DiffieHellman.getKeyLength(), false);
			Endpoint join = EndpointCaller.direct("127.0.0.1", port);
			out = new DataOutputStream(join.getOutputStream());
			req.send(out);
			byte[] challenge = new byte[len];
			// The challenge is read only after the JOIN header has gone out, as the gateway
			// releases it on the JOIN.
			in.readFully(challenge);
			dh.setResponse(new String(challenge));
			out.write(dh.getKey(req.getPath()));
			assertEquals(200, new NetHttpResponse(new DataInputStream(join.getInputStream())).getCode());

			Endpoint session = gateway.accept();
			// Only JOIN and INIT connections exist, and no read connection, so the read must time
			// out after 300 ms.
			session.setSoTimeout(300);
			try {
				session.getInputStream().read();
				fail("read without a read connection");
			} catch (InterruptedIOException expected) {
			}
			session.close();
			join.close();
			init.close();
		} finally {
			gateway.close();
		}
	}

	/** Answers a client's ping on a plain connection. */
	private static void answerPing(DataInputStream in, DataOutputStream out) throws IOException {
		// Read the ping's header and its 6-byte body, then answer 200 with no body.
		new NetHttpRequest(in);
		in.readFully(new byte[6]);
		new NetHttpResponse(200, "OK", 0, false).send(out);
		out.flush();
	}

	/**
	 * Plays a gateway on a plain listener: starts a tunnel call to it, whose
	 * failure goes to the queue, answers its ping and setup with the given
	 * mode and returns the control connection.
	 */
	private static Endpoint answerSetup(EndpointListener gateway, int mode, final ArrayBlockingQueue failed)
			throws IOException {
		final int port = gateway.getLocalPort();
		// The tunnel call blocks until its setup ends, so it runs on its own thread while this one
		// plays the gateway.
		new Thread() {
			public void run() {
				try {
					EndpointCaller.tunnel("127.0.0.1", port, "127.0.0.1", port, "http", null);
				} catch (IOException ex) {
					failed.add(ex);
				}
			}
		}.start();
		Endpoint control = gateway.accept();
		DataInputStream in = new DataInputStream(control.getInputStream());
		DataOutputStream out = new DataOutputStream(control.getOutputStream());
		answerPing(in, out);
		int len = DiffieHellman.getChallengeLength();
		new NetHttpRequest(in);
		in.readFully(new byte[len]);
		// Body of 8 + len bytes: a 4-byte session id (7), the len-byte challenge and a 4-byte
		// mode.
		new NetHttpResponse(200, "OK", 8 + len, false).send(out);
		out.writeInt(7);
		out.write(new DiffieHellman().getChallenge().getBytes());
		out.writeInt(mode);
		out.flush();
		return control;
	}

	/**
	 * A gateway error ends the setup: the alternate callers (on the
	 * tunnel's port, 80, 443 and 8080) ask to join and go without their key.
	 */
	@Test(timeout = 10000)
	public void serverErrorStopsTheAlternateCallers() throws Exception {
		EndpointListener gateway = new EndpointListener("Direct", 0);
		try {
			ArrayBlockingQueue failed = new ArrayBlockingQueue(1);
			// Mode -1 is answered as a gateway error, and the control connection is closed at
			// once.
			answerSetup(gateway, -1, failed).close();
			assertNotNull(failed.poll(5, TimeUnit.SECONDS));
			// One connection for each of the four alternate callers.
			for (int i = 0; i < 4; i++) {
				Endpoint alt = gateway.accept();
				DataInputStream in = new DataInputStream(alt.getInputStream());
				answerPing(in, new DataOutputStream(alt.getOutputStream()));
				assertEquals(NetHttpRequest.REQ_JOIN, new NetHttpRequest(in).getRequest());
				// -1: the caller closes after its JOIN header without sending a key.
				assertEquals(-1, in.read());
				alt.close();
			}
		} finally {
			gateway.close();
		}
	}

	/**
	 * A gateway that answers split mode and no alternate connection: the
	 * setup fails after its wait, and closes its control connection.
	 */
	@Test(timeout = 60000)
	public void splitModeWithoutAlternateConnectionClosesTheControlConnection() throws Exception {
		EndpointListener gateway = new EndpointListener("Direct", 0);
		try {
			ArrayBlockingQueue failed = new ArrayBlockingQueue(1);
			Endpoint control = answerSetup(gateway, 2, failed);
			// 40 s leaves room for the setup's own wait to pass before it fails with
			// InterruptedIOException.
			assertTrue(failed.poll(40, TimeUnit.SECONDS) instanceof InterruptedIOException);
			DataInputStream in = new DataInputStream(control.getInputStream());
			// Before giving up, the caller has sent a WRITE with a key-length body on the control
			// connection.
			assertEquals(NetHttpRequest.REQ_WRITE, new NetHttpRequest(in).getRequest());
			in.readFully(new byte[DiffieHellman.getKeyLength()]);
			// With a 5 s timeout, a close that never comes fails the test instead of blocking the
			// read.
			control.setSoTimeout(5000);
			assertEquals(-1, in.read());
			control.close();
			for (int i = 0; i < 4; i++) {
				// Accept and close the four alternate callers' connections.
				gateway.accept().close();
			}
		} finally {
			gateway.close();
		}
	}

	@Test(expected = EndpointException.class)
	public void unknownTunnelMethodIsRefused() throws Exception {
		EndpointCaller.tunnel("127.0.0.1", 1, "127.0.0.1", 1, "nosuch", null);
	}
}
