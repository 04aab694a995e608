package com.dormelio.net;

import java.net.Socket;
import java.net.SocketException;

/**
 * Socket helpers for the send and receive buffer sizes (SO_SNDBUF and
 * SO_RCVBUF).
 */
public class SocketUtil {
	/**
	 * Private constructor: all methods are static.
	 */
	private SocketUtil() {
	}

	/**
	 * Set the send buffer size of a Socket.
	 *
	 * @param   s			The Socket
	 * @param   size		The size in bytes
	 * @throws  SocketException	On a socket error
	 */
	public static void setSendBufferSize(Socket s, int size)
	throws SocketException {
		// Socket rejects a size of 0 or less with IllegalArgumentException. The size is a hint,
		// and the system may use another one, which the getter then returns.
		s.setSendBufferSize(size);
	}

	/**
	 * Get the send buffer size of a Socket.
	 *
	 * @param   s			The Socket
	 * @return  The size in bytes
	 * @throws  SocketException	On a socket error
	 */
	public static int getSendBufferSize(Socket s)
	throws SocketException {
		return s.getSendBufferSize();
	}

	/**
	 * Set the receive buffer size of a Socket.
	 *
	 * @param   s			The Socket
	 * @param   size		The size in bytes
	 * @throws  SocketException	On a socket error
	 */
	public static void setRecvBufferSize(Socket s, int size)
	throws SocketException {
		// Same rules as the send size: a size of 0 or less is rejected, and the value used may
		// differ.
		s.setReceiveBufferSize(size);
	}

	/**
	 * Get the receive buffer size of a Socket.
	 *
	 * @param   s			The Socket
	 * @return  The size in bytes
	 * @throws  SocketException	On a socket error
	 */
	public static int getRecvBufferSize(Socket s)
	throws SocketException {
		return s.getReceiveBufferSize();
	}
}
