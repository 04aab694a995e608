package com.dormelio.net;

import java.io.IOException;

/**
 * A completed asynchronous operation, as handed to an {@link AsyncIOListener}.
 *
 * @see AsyncIORequestImpl
 */
public interface AsyncIORequest {
	/**
	 * @return the buffer of a read or write
	 */
	public byte[] getBuffer();

	/**
	 * @return the offset in the buffer where the operation began
	 */
	public int getOffset();

	/**
	 * @return the number of bytes asked for
	 */
	public int getLength();

	/**
	 * Get the result of the operation.
	 *
	 * @return	the number of bytes transferred.
	 * @throws	IOException the failure of the operation, if it failed.
	 */
	public int finishRequest() throws IOException;
}
