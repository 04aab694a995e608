package com.dormelio.net;

/**
 * Signals that an Endpoint could not be secured or its peer could not
 * be verified.
 */
public class EndpointSecurityException
	extends EndpointException {
	/**
	 * Create a new EndpointSecurityException.
	 *
	 * @param   message		The detail message
	 */
	public EndpointSecurityException(String message) {
		// Callers that catch EndpointException or IOException also catch this.
		super(message);
	}
}
