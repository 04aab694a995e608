package com.dormelio.net.http;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.dormelio.net.AsyncConnectionListener;
import com.dormelio.net.AsyncEndpoint;
import com.dormelio.net.AsyncIOAdapter;
import com.dormelio.net.AsyncIORequest;
import com.dormelio.net.AsyncServerEndpoint;
import com.dormelio.net.Endpoint;
import com.dormelio.net.EndpointCaller;
import com.dormelio.net.ThreadedAsyncServerEndpoint;
import com.dormelio.net.httpCommon.NetHttpRequest;
import com.dormelio.net.httpCommon.NetHttpResponse;
import com.dormelio.net.nio.SelectorAsyncServerEndpoint;
import com.dormelio.util.crypto.DiffieHellman;

/**
 * The HTTP tunnel through the asynchronous gateway. An HttpEndpoint client on loopback
 * reaches a selector server listening with "http,direct", full and half duplex; more than
 * 64 KiB cross each way, a timed read fails, and the client's close ends the server's reads.
 * Requests with a wrong key or session are refused, and the server's close ends the client's
 * reads. A plain caller on the same port goes on to direct. The threaded gateway carries a
 * half-duplex session too.
 */
public class AsyncHttpGatewayTest {

	private static final int BIG = 100 * 1024;

	private AsyncServerEndpoint sep;
	private int port;
	private final BlockingQueue<AsyncEndpoint> accepted = new LinkedBlockingQueue<AsyncEndpoint>();

	/** Records the outcome of each completion: the byte count or the IOException. */
	static class Rec extends AsyncIOAdapter {
		final BlockingQueue<Object> done = new LinkedBlockingQueue<Object>();

		/**
		 * finishRequest either gives the count or throws, and both go to the queue in completion
		 * order, so a test can check which kind of outcome came.
		 */
		void add(AsyncIORequest req) {
			try {
				done.add(req.finishRequest());
			} catch (IOException iox) {
				done.add(iox);
			}
		}

		public void readComplete(AsyncIORequest req) { add(req); }
		public void writeComplete(AsyncIORequest req) { add(req); }
		public void closeComplete(AsyncIORequest req) { add(req); }

		Object next() throws InterruptedException {
			// A missing completion fails here after 20 s with a message, within each test's own
			// timeout.
			Object o = done.poll(20, TimeUnit.SECONDS);
			assertNotNull("no completion", o);
			return o;
		}
	}

	@Before
	public void listen() throws Exception {
		listen(new SelectorAsyncServerEndpoint());
	}

	private void listen(AsyncServerEndpoint s) throws Exception {
		sep = s;
		// Port 0 with a backlog of 50 on loopback; every accepted endpoint, tunnelled or direct,
		// goes to accepted.
		sep.listenOn("http,direct", 0, 50, InetAddress.getByName("127.0.0.1"),
			new AsyncConnectionListener() {
				public void asyncAccept(AsyncEndpoint aep) { accepted.add(aep); }
				public void asyncException(Object source, IOException iox) { }
				public void asyncClose(AsyncServerEndpoint s) { }
			});
		port = sep.getLocalPort();
	}

	@After
	public void stop() {
		sep.beginClose();
	}

	@Test(timeout = 40000)
	public void fullDuplexTunnel() throws Exception {
		// The gateway is also the target, so the tunnel's far end is this same listener.
		Endpoint client = EndpointCaller.tunnel("127.0.0.1", port, "127.0.0.1", port, "http", null);
		AsyncEndpoint server = accepted.poll(20, TimeUnit.SECONDS);
		assertTrue(server instanceof AsyncHttpSession.SessionEndpoint);
		assertTrue(server.isFullDuplex());
		assertTrue(client.isFullDuplex());
		exchange(client, server);
	}

	@Test(timeout = 40000)
	public void halfDuplexTunnel() throws Exception {
		Endpoint client = EndpointCaller.tunnel("127.0.0.1", port, "127.0.0.1", port, "http", "duplex=half");
		AsyncEndpoint server = accepted.poll(20, TimeUnit.SECONDS);
		assertTrue(server instanceof AsyncHttpSession.HDSessionEndpoint);
		assertFalse(client.isFullDuplex());
		exchange(client, server);
	}

	/** The threaded gateway's endpoint for a half-duplex session says so. */
	@Test(timeout = 40000)
	public void halfDuplexTunnelThroughThreadedGateway() throws Exception {
		// Close the selector listener opened by @Before; sep then points to the threaded one,
		// which stop() closes.
		sep.beginClose();
		listen(new ThreadedAsyncServerEndpoint());
		Endpoint client = EndpointCaller.tunnel("127.0.0.1", port, "127.0.0.1", port, "http", "duplex=half");
		AsyncEndpoint server = accepted.poll(20, TimeUnit.SECONDS);
		assertFalse(server.isFullDuplex());
		exchange(client, server);
	}

	@Test(timeout = 20000)
	public void plainCallerGoesDirect() throws Exception {
		Endpoint client = EndpointCaller.direct("127.0.0.1", port);
		client.getOutputStream().write("hello".getBytes());
		client.getOutputStream().flush();
		AsyncEndpoint server = accepted.poll(10, TimeUnit.SECONDS);
		assertNotNull(server);
		assertFalse(server instanceof AsyncHttpSession.SessionEndpoint);
		byte[] got = new byte[5];
		Rec sl = new Rec();
		// True means the read ended at once and no completion is queued; otherwise wait for its
		// count.
		if (!server.beginReadFully(got, sl)) {
			assertEquals(5, sl.next());
		}
		assertEquals("hello", new String(got));
		client.close();
		server.beginClose(null);
	}

	@Test(timeout = 20000)
	public void badRequestsRefusedAndServerCloseEndsClient() throws Exception {
		HttpEndpoint client = (HttpEndpoint) EndpointCaller.tunnel("127.0.0.1", port, "127.0.0.1", port,
			"http", null);
		AsyncEndpoint server = accepted.poll(10, TimeUnit.SECONDS);
		// The real session id with a key of zero bytes gives 401; an unknown id gives 404.
		assertEquals(401, send(NetHttpRequest.REQ_CLOSE, client.getSessionID(), DiffieHellman.getKeyLength()));
		assertEquals(404, send(NetHttpRequest.REQ_CLOSE, client.getSessionID() + 1, DiffieHellman.getKeyLength()));
		// the session lives on
		Rec sl = new Rec();
		byte[] one = new byte[1];
		// The read is begun before the client writes, so it is pending when the byte arrives.
		boolean rd = server.beginReadFully(one, sl);
		client.getOutputStream().write(7);
		client.getOutputStream().flush();
		if (!rd) {
			assertEquals(1, sl.next());
		}
		assertEquals(7, one[0]);
		// the server's close ends the client's reads
		server.beginClose(sl);
		// A close completion reports 0.
		assertEquals(0, sl.next());
		assertEquals(-1, client.getInputStream().read());
		client.close();
	}

	/** A ping with a body longer than the gateway's scratch buffer is drained and answered. */
	@Test(timeout = 10000)
	public void pingWithLongBody() throws Exception {
		// Session -1 with a 300-byte body.
		assertEquals(200, send(NetHttpRequest.REQ_PING, -1, 300));
	}

	/** Sends a request for a session with a body of len zero bytes; returns the response code. */
	private int send(int request, int session, int len) throws IOException {
		Endpoint ep = EndpointCaller.direct("127.0.0.1", port);
		NetHttpRequest req = new NetHttpRequest("127.0.0.1", port, 0, request, session, 1, len, false);
		req.send(new DataOutputStream(ep.getOutputStream()));
		// The body follows the header; its length must match len.
		ep.getOutputStream().write(new byte[len]);
		int code = new NetHttpResponse(new DataInputStream(ep.getInputStream())).getCode();
		ep.close();
		return code;
	}

	/**
	 * BIG random bytes each way; a read with a timeout and no data fails; then the client's
	 * close must end the server's pending read.
	 */
	private void exchange(Endpoint client, AsyncEndpoint server) throws Exception {
		// Seeding with BIG gives the same bytes on every run.
		Random rnd = new Random(BIG);
		byte[] up = new byte[BIG], down = new byte[BIG];
		rnd.nextBytes(up);
		rnd.nextBytes(down);
		Rec sl = new Rec();

		byte[] got = new byte[BIG];
		// Begin the read first: the client's write of BIG bytes runs on this thread and may block
		// until the server reads.
		boolean rd = server.beginReadFully(got, sl);
		OutputStream out = client.getOutputStream();
		out.write(up);
		out.flush();
		if (!rd) {
			assertEquals(BIG, sl.next());
		}
		assertArrayEquals(up, got);

		// Begin the write before the client's blocking readFully on this thread; in the other
		// order, nothing would send the bytes being waited for.
		boolean wr = server.beginWriteFully(down, sl);
		new DataInputStream(client.getInputStream()).readFully(got);
		if (!wr) {
			assertEquals(BIG, sl.next());
		}
		assertArrayEquals(down, got);

		server.setTimeout(300);
		// 0 means the read is pending; with the 300 ms timeout and no data, it must end with
		// InterruptedIOException.
		assertEquals(0, server.beginRead(got, 0, 1, sl));
		assertTrue(sl.next() instanceof InterruptedIOException);
		// Clear the timeout so the next read waits until the client closes.
		server.setTimeout(0);

		assertEquals(0, server.beginRead(got, 0, 1, sl));
		client.close();
		assertTrue(sl.next() instanceof IOException);
	}
}
