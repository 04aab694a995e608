package com.dormelio.util;

import java.io.DataOutputStream;
import java.io.IOException;

/**
 * An HTTP response that can be sent to a stream.
 */
public interface HttpResponse {
	/**
	 * Send the response.
	 * 
	 * @param	out			Stream to write the response to.
	 */
	public void send(DataOutputStream out) throws IOException;
}
