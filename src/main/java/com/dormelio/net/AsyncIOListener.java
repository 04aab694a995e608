package com.dormelio.net;

/**
 * Told when an asynchronous operation on an {@link AsyncEndpoint} completes.
 * Call {@link AsyncIORequest#finishRequest()} to learn the result.
 */
public interface AsyncIOListener {
	/**
	 * A read has completed.
	 *
	 * @param	req			The request.
	 */
	public void readComplete(AsyncIORequest req);

	/**
	 * A write has completed.
	 *
	 * @param	req			The request.
	 */
	public void writeComplete(AsyncIORequest req);

	/**
	 * A connect has completed.
	 *
	 * @param	req			The request.
	 */
	public void connectComplete(AsyncIORequest req);

	/**
	 * A close has completed.
	 *
	 * @param	req			The request.
	 */
	public void closeComplete(AsyncIORequest req);
}
