package com.dormelio.net;

import java.net.InetAddress;

/**
 * Decides whether to accept an SSL connection whose certificate does not
 * name the host that was called.
 *
 * @see com.dormelio.net.EndpointSecurity#verifyDestination(Endpoint, String, SSLTargetQuery)
 */
public interface SSLTargetQuery {
	/**
	 * Tell whether the connection may go on.
	 *
	 * @param   targetName	The name of the called host
	 * @param   targetAddr	The address of the peer
	 * @param   certName	The name (CN) on the peer's certificate, ""
	 * 						if it has none
	 * @param   certChain	Subject and issuer of each certificate of the
	 * 						peer's chain, the peer's own first
	 * @return  True to accept the connection
	 */
	public boolean allowConnection(String targetName, InetAddress targetAddr,
			String certName, CertPrincipals[] certChain);
}
