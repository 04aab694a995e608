package com.dormelio.net.http;

/**
 * Listener for the set up of an AsyncHttpSession: it is told the session's
 * DiffieHellman challenge and the mode the session settled on, either of
 * which may come later than the request that created the session.
 */
public interface AsyncHttpSessionListener
{
	/**
	 * Set the session's challenge, to be sent back to the client.
	 *
	 * @param   response    the challenge string
	 */
	public void setDHResponse(String response);

	/**
	 * Set the session's mode, to be sent to the client: 1 for half duplex,
	 * 2 for full duplex.
	 *
	 * @param   mode    the mode
	 */
	public void setMode(int mode);
}
