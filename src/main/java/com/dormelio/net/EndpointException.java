package com.dormelio.net;

import java.io.IOException;

/**
 * Signals that an Endpoint could not be set up or used, for example
 * because of an unknown tunnelling method or protocol.
 */
public class EndpointException
	extends IOException {
	/**
	 * Create a new EndpointException.
	 *
	 * @param   message		The detail message
	 */
	public EndpointException(String message) {
		// As an IOException, it passes through methods that declare IOException.
		super(message);
	}
}
