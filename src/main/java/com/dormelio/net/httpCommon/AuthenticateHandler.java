package com.dormelio.net.httpCommon;

import java.util.HashMap;

/**
 *	Receives the authentication schemes that HttpHeaderParser.parseAuth
 *	finds in the Proxy-Authenticate header of a response.
 */
public interface AuthenticateHandler
{
	/**
	 *	Called for each scheme found.
	 *	@param	name	the scheme name, in lower case.
	 *	@param	args	the scheme arguments, name to value.
	 *	@return	boolean	true to go on with the next scheme, false to stop.
	 */
	public boolean scheme(String name, HashMap args);
}
