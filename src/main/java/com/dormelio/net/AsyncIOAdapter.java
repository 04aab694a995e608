package com.dormelio.net;

/**
 * An {@link AsyncIOListener} that ignores every completion; subclasses
 * override what they need.
 */
public class AsyncIOAdapter implements AsyncIOListener {
	/**
	 * @see com.dormelio.net.AsyncIOListener#readComplete(AsyncIORequest)
	 */
	public void readComplete(AsyncIORequest req) {
	}

	/**
	 * @see com.dormelio.net.AsyncIOListener#writeComplete(AsyncIORequest)
	 */
	public void writeComplete(AsyncIORequest req) {
	}

	/**
	 * @see com.dormelio.net.AsyncIOListener#connectComplete(AsyncIORequest)
	 */
	public void connectComplete(AsyncIORequest req) {
	}

	/**
	 * @see com.dormelio.net.AsyncIOListener#closeComplete(AsyncIORequest)
	 */
	public void closeComplete(AsyncIORequest req) {
	}
}
