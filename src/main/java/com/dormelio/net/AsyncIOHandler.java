package com.dormelio.net;

import java.io.IOException;
import java.net.InetAddress;

/**
 * Carries out the requests of an endpoint; {@link AsyncIORequestImpl#execute()}
 * calls it.
 */
public interface AsyncIOHandler {
	/**
	 * Connect, or go on connecting.
	 *
	 * @param	req			The connect request.
	 * @param	addr		The address.
	 * @param	port		The port.
	 * @return	true if the connection is done.
	 * @throws	IOException if the connection fails.
	 */
	public boolean actualConnect(AsyncIORequestImpl req, InetAddress addr, int port)
		throws IOException;

	/**
	 * Close the connection.
	 *
	 * @param	req			The close request.
	 * @return	true if the close is done.
	 * @throws	IOException if the close fails.
	 */
	public boolean actualClose(AsyncIORequestImpl req) throws IOException;

	/**
	 * Read what can be read now.
	 *
	 * @param	req			The read request.
	 * @param	buf			Where the data goes.
	 * @param	off			Offset in the buffer.
	 * @param	len			Most bytes to read.
	 * @return	the bytes read, 0 if none yet.
	 * @throws	IOException if the read fails.
	 */
	public int actualRead(AsyncIORequestImpl req, byte[] buf, int off, int len)
		throws IOException;

	/**
	 * Write what can be written now.
	 *
	 * @param	req			The write request.
	 * @param	buf			The data.
	 * @param	off			Offset of the data in the buffer.
	 * @param	len			Number of bytes to write.
	 * @return	the bytes written, 0 if none yet.
	 * @throws	IOException if the write fails.
	 */
	public int actualWrite(AsyncIORequestImpl req, byte[] buf, int off, int len)
		throws IOException;
}
