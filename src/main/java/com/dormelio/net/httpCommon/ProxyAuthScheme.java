package com.dormelio.net.httpCommon;

import java.io.IOException;
import java.util.HashMap;

/**
 *	One proxy authentication scheme, as loaded by ProxyAuthenticator.
 *	The class implementing it is named after the scheme, e.g.
 *	BasicProxyAuthScheme, and needs a public no-argument constructor.
 */
public interface ProxyAuthScheme
{
	/**
	 *	Set the arguments of the scheme from the Proxy-Authenticate header.
	 *	@param	args	argument names to values.
	 *	@return	boolean	whether the scheme can work with these arguments.
	 */
	public boolean setArgs(HashMap args);

	/**
	 *	Get how strong the scheme is; the strongest one offered is used.
	 *	@return	int		the relative strength.
	 */
	public int getStrength();

	/**
	 *	Look at a response from the proxy.
	 *	@param	resp	the response.
	 *	@return	boolean	whether the request must be authenticated and sent again.
	 *	@exception	IOException	if the response cannot be handled.
	 */
	public boolean checkResponse(NetHttpResponse resp) throws IOException;

	/**
	 *	Add the authentication headers to a request.
	 *	@param	req		the request.
	 *	@exception	IOException	if the credentials cannot be had.
	 */
	public void authenticate(NetHttpRequest req) throws IOException;

	/**
	 *	Tell whether the connection must be closed before trying again.
	 *	@return	boolean	whether to disconnect.
	 */
	public boolean disconnectRequired();
}
