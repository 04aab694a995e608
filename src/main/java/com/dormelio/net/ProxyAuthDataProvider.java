package com.dormelio.net;

/**
 * A source of user names and passwords for proxy authentication, such as
 * a dialog asking the user.
 *
 * @see com.dormelio.net.EndpointCaller#setProxyAuthDataSource(ProxyAuthDataProvider)
 */
public interface ProxyAuthDataProvider {
	/**
	 * Get the user name and password for the scheme and realm held by
	 * data, and store them in it with setAuthData().
	 *
	 * @param   data		The scheme and realm asked for (in), with
	 * 						the user data (out)
	 * @return  True if the data was filled in, false otherwise
	 */
	public boolean getProxyAuthData(ProxyAuthData data);
}
