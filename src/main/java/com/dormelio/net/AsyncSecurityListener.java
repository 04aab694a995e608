package com.dormelio.net;

/**
 * Told of the results of {@link AsyncEndpointSecurity} calls.
 */
public interface AsyncSecurityListener {
	/**
	 * Securing an endpoint has completed; call
	 * {@link AsyncSecureRequest#finishRequest()} for the result.
	 *
	 * @param	req			The request.
	 */
	public void secureComplete(AsyncSecureRequest req);

	/**
	 * The check of {@link AsyncEndpointSecurity#isSecureCaller} has completed.
	 *
	 * @param	aep			The endpoint checked.
	 * @param	secure		true if the peer started an SSL handshake.
	 */
	public void isSecureCallerComplete(AsyncEndpoint aep, boolean secure);
}
