package com.dormelio.net;

import static org.junit.Assert.*;

import java.io.DataInputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import org.junit.Test;

/**
 * Direct blocking connections through EndpointListener and EndpointCaller.
 */
public class DirectEndpointTest {

	@Test
	public void bytesCrossBothWaysAndClose() throws Exception {
		EndpointListener listener = new EndpointListener("Direct", 0);
		try {
			Endpoint client = EndpointCaller.direct("127.0.0.1", listener.getLocalPort());
			Endpoint server = listener.accept();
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
			client.close();
			assertTrue(client.isClosed());
			// -1 is the end of stream that the client's close produced.
			assertEquals(-1, server.getInputStream().read());
			server.close();
		} finally {
			listener.close();
		}
	}

	/** The timeout is in seconds: accept waits that long for a caller. */
	@Test(timeout = 10000)
	public void acceptWaitsTheTimeoutInSeconds() throws Exception {
		EndpointListener listener = new EndpointListener("Direct", 0);
		try {
			listener.setSoTimeout(1);
			long start = System.currentTimeMillis();
			try {
				listener.accept();
				fail("accepted without a caller");
			} catch (InterruptedIOException ex) {
				// 900 rather than 1000 ms leaves room for timer granularity.
				assertTrue(System.currentTimeMillis() - start >= 900);
			}
		} finally {
			listener.close();
		}
	}

	@Test(expected = EndpointException.class)
	public void unknownProtocolIsRefused() throws Exception {
		// The protocol name is checked in the constructor.
		new EndpointListener("Nosuch", 0);
	}
}
