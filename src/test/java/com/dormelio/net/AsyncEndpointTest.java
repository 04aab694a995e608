package com.dormelio.net;

import static org.junit.Assert.*;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Random;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

import com.dormelio.net.nio.AsyncIOState;
import com.dormelio.net.nio.SelectorAsyncEndpoint;
import com.dormelio.net.nio.SelectorAsyncServerEndpoint;

/**
 * Async endpoints and server endpoints, selector pair and threaded pair, on one exchange:
 * connect, more than 64 KiB each way, unread, read timeout, peer close, close of both ends and the server.
 */
public class AsyncEndpointTest {

	/**
	 * 256 * 1024 = 262144 bytes, four times 64 KiB, so one transfer spans many socket-buffer
	 * fills.
	 */
	private static final int BIG = 256 * 1024;

	/** Records each completion with its outcome: the byte count or the IOException. */
	static class Rec implements AsyncIOListener {
		final BlockingQueue<Object[]> done = new LinkedBlockingQueue<Object[]>();

		void add(String kind, AsyncIORequest req) {
			Object res;
			try {
				// For reads and writes this is the byte count. Connect and close complete with 0.
				res = req.finishRequest();
			} catch (IOException iox) {
				res = iox;
			}
			done.add(new Object[] {kind, res});
		}

		public void readComplete(AsyncIORequest req) { add("read", req); }
		public void writeComplete(AsyncIORequest req) { add("write", req); }
		public void connectComplete(AsyncIORequest req) { add("connect", req); }
		public void closeComplete(AsyncIORequest req) { add("close", req); }

		Object next(String kind) throws InterruptedException {
			Object[] e = done.poll(10, TimeUnit.SECONDS);
			assertNotNull("no " + kind + " completion", e);
			// A completion of another kind arriving first fails here instead of being taken for
			// the awaited one.
			assertEquals(kind, e[0]);
			return e[1];
		}
	}

	/** Records accepted endpoints, errors and the close of the server endpoint. */
	static class Srv implements AsyncConnectionListener {
		final BlockingQueue<AsyncEndpoint> accepted = new LinkedBlockingQueue<AsyncEndpoint>();
		final BlockingQueue<AsyncServerEndpoint> closed = new LinkedBlockingQueue<AsyncServerEndpoint>();
		final BlockingQueue<IOException> errors = new LinkedBlockingQueue<IOException>();

		public void asyncAccept(AsyncEndpoint aep) { accepted.add(aep); }
		public void asyncException(Object source, IOException iox) { errors.add(iox); }
		public void asyncClose(AsyncServerEndpoint sep) { closed.add(sep); }
	}

	@Test(timeout = 30000)
	public void selectorPairExchanges() throws Exception {
		AsyncEndpoint client = AsyncEndpointCaller.getDirect();
		assertTrue(client instanceof SelectorAsyncEndpoint);
		exchange(new SelectorAsyncServerEndpoint(), client);
	}

	@Test(timeout = 30000)
	public void threadedPairExchanges() throws Exception {
		exchange(new ThreadedAsyncServerEndpoint(), new ThreadedAsyncEndpoint());
	}

	/** Dropping interest in an op, as a connect finished at once does, leaves the selector's dispatcher working. */
	@Test(timeout = 10000)
	public void removeOpKeepsDispatcherWorking() throws Exception {
		SocketChannel a = SocketChannel.open(), b = SocketChannel.open();
		a.configureBlocking(false);
		b.configureBlocking(false);
		AsyncIOState st = new AsyncIOState(a);
		st.removeOp(SelectionKey.OP_CONNECT);
		// Registering and unregistering a second channel after removeOp shows that the dispatcher
		// still serves requests. The 10 s test timeout catches a hang.
		new AsyncIOState(b).unregister();
		st.unregister();
		a.close();
		b.close();
	}

	/** A second beginConnect on a selector endpoint is refused; the first caller still gets its completion. */
	@Test(timeout = 30000)
	public void selectorSecondConnectRefused() throws Exception {
		ServerSocket ss = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		AsyncEndpoint client = AsyncEndpointCaller.getDirect();
		Rec first = new Rec(), second = new Rec();
		client.beginConnect("127.0.0.1", ss.getLocalPort(), first);
		client.beginConnect("127.0.0.1", ss.getLocalPort(), second);
		// The refusal reaches only the second listener. The first connect still completes with 0.
		assertTrue(second.next("connect") instanceof IOException);
		assertEquals(0, first.next("connect"));
		client.beginClose(first);
		assertEquals(0, first.next("close"));
		// The ServerSocket never accepts; its backlog of 50 is what lets the connect complete.
		ss.close();
	}

	/** A read with a timeout still times out when a write on the same selector endpoint completes meanwhile. */
	@Test(timeout = 30000)
	public void selectorReadTimesOutWhileWriteCompletes() throws Exception {
		Srv srv = new Srv();
		SelectorAsyncServerEndpoint sep = new SelectorAsyncServerEndpoint();
		sep.listenOn("direct", 0, 50, InetAddress.getByName("127.0.0.1"), srv);
		AsyncEndpoint client = AsyncEndpointCaller.getDirect();
		Rec cl = new Rec(), rl = new Rec(), sl = new Rec();
		client.beginConnect("127.0.0.1", sep.getLocalPort(), cl);
		assertEquals(0, cl.next("connect"));
		AsyncEndpoint server = srv.accepted.poll(10, TimeUnit.SECONDS);
		client.setTimeout(1000);
		// 0 bytes at once: the read stays pending and can end only through rl.
		assertEquals(0, client.beginRead(new byte[1], 0, 1, rl));
		// more than the socket buffers hold, so the write waits for the peer
		byte[] data = new byte[16 << 20];
		assertFalse(client.beginWriteFully(data, cl));
		// Reading all 16 MiB (16 << 20) on the server end lets the blocked write finish.
		done(server.beginReadFully(new byte[data.length], sl), sl, "read", data.length);
		assertEquals(data.length, cl.next("write"));
		// The write completion must not cancel or restart the read's 1000 ms timeout.
		assertTrue(rl.next("read") instanceof InterruptedIOException);
		client.beginClose(cl);
		server.beginClose(sl);
		sep.beginClose();
		assertEquals(0, cl.next("close"));
		assertEquals(0, sl.next("close"));
	}

	private void exchange(AsyncServerEndpoint sep, AsyncEndpoint client) throws Exception {
		Srv srv = new Srv();
		sep.listenOn("direct", 0, 50, InetAddress.getByName("127.0.0.1"), srv);
		int port = sep.getLocalPort();
		Rec cl = new Rec(), sl = new Rec();
		client.beginConnect("127.0.0.1", port, cl);
		assertEquals(0, cl.next("connect"));
		AsyncEndpoint server = srv.accepted.poll(10, TimeUnit.SECONDS);
		assertNotNull("no connection accepted", server);

		send(client, cl, server, sl);
		send(server, sl, client, cl);

		// unread bytes come back before the new ones
		server.unread("ab".getBytes(), 0, 2);
		byte[] four = new byte[4];
		// The read is begun before "cd" is written, so its 4 bytes are the 2 unread plus the 2 new
		// ones.
		boolean rd = server.beginReadFully(four, sl);
		done(client.beginWriteFully("cd".getBytes(), cl), cl, "write", 2);
		done(rd, sl, "read", 4);
		assertEquals("abcd", new String(four));

		// a read with a timeout and no data fails through readComplete
		byte[] one = new byte[1];
		client.setTimeout(300);
		assertEquals(0, client.beginRead(one, 0, 1, cl));
		assertTrue(cl.next("read") instanceof InterruptedIOException);
		// Back to 0 so that the timeout does not reach the reads that follow.
		client.setTimeout(0);

		// the peer's close reaches a pending read as an error
		assertEquals(0, server.beginRead(one, 0, 1, sl));
		client.beginClose(cl);
		assertEquals(0, cl.next("close"));
		assertTrue(sl.next("read") instanceof IOException);
		server.beginClose(sl);
		assertEquals(0, sl.next("close"));

		sep.beginClose();
		assertSame(sep, srv.closed.poll(10, TimeUnit.SECONDS));
		// an orderly close reports no error
		assertNull(srv.errors.poll(500, TimeUnit.MILLISECONDS));
		// Binding the same port again shows that closing the server endpoint released it.
		new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1")).close();
	}

	/** Sends BIG random bytes from a to b with the complete-I/O calls. */
	static void send(AsyncEndpoint a, Rec al, AsyncEndpoint b, Rec bl) throws Exception {
		byte[] data = new byte[BIG];
		// Seeded with BIG, so every run sends the same bytes and a failure repeats.
		new Random(BIG).nextBytes(data);
		byte[] got = new byte[BIG];
		// The read is begun before the write so that b drains while a fills its buffers.
		boolean rd = b.beginReadFully(got, bl);
		done(a.beginWriteFully(data, al), al, "write", BIG);
		done(rd, bl, "read", BIG);
		assertArrayEquals(data, got);
	}

	/** When a complete I/O call was not done at once, its completion must come through the listener. */
	private static void done(boolean atOnce, Rec lst, String kind, int n) throws Exception {
		// When atOnce is true, no completion is queued, and waiting would take the next one.
		if (!atOnce) {
			assertEquals(n, lst.next(kind));
		}
	}
}
