package com.dormelio.net;

import com.dormelio.util.Debug;

import java.io.IOException;

/**
 * The completion of securing an endpoint, as handed to an
 * {@link AsyncSecurityListener}.
 */
public class AsyncSecureRequest {
	private AsyncSecurityListener listener;
	private String cipher = null;
	private IOException iox = null;

	/**
	 * @param	aep			The endpoint being secured (not kept).
	 * @param	lst			Told of the completion.
	 */
	public AsyncSecureRequest(AsyncEndpoint aep, AsyncSecurityListener lst) {
		listener = lst;
	}

	/**
	 * Get the result.
	 *
	 * @return	the cipher in use.
	 * @throws	IOException the failure, if securing failed.
	 */
	public String finishRequest() throws IOException {
		// After fail, the failure is thrown; cipher is left null.
		if (iox != null) {
			throw iox;
		}
		return cipher;
	}

	/**
	 * Report success to the listener.
	 *
	 * @param	cipher		The cipher in use.
	 */
	public void dispatch(String cipher) {
		this.cipher = cipher;
		dispatch();
	}

	/**
	 * Report a failure to the listener.
	 *
	 * @param	iox			The failure.
	 */
	public void fail(IOException iox) {
		this.iox = iox;
		dispatch();
	}

	private void dispatch() {
		try {
			listener.secureComplete(this);
		} catch (Throwable t) {
			// A listener that throws is only logged, so the caller of dispatch or fail never sees
			// the exception.
			Debug.exception(this, "dispatch", t, true);
		}
	}
}
