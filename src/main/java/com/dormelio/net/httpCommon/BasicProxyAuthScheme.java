package com.dormelio.net.httpCommon;

import com.dormelio.net.ProxyAuthData;
import com.dormelio.net.ProxyAuthDataStore;
import com.dormelio.util.Base64;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.HashMap;

/**
 * Handler for the Basic proxy scheme. The header value is built once per credential fetch and
 * resent unchanged until a 407 clears it.
 */
public class BasicProxyAuthScheme
  implements ProxyAuthScheme
{

  /** The realm for which we're authenticating. */
  private String       realm    = null;

  /** The Basic auth string for what we'll send as the request header. */
  private String       auth;

  /** The authentication data for the realm. */
  private ProxyAuthData authData = null;

  /** The disconnectRequired flag. */
  private boolean      disconnect = true;

  /**
   * Creates a Basic proxy authentication scheme handler.
   */
  public BasicProxyAuthScheme()
  {
  }
  
  
  /**
   * The client uses this method to pass parameters from the server's 
   * <tt>Proxy-Authenticate</tt> header.
   *
   * @param   args              An collection of key/value pairs that will
   *                            be used to initialize the authentication
   *                            scheme handler.
   *
   * @return  <tt>true</tt> if the handler was successfully initialized,
   *          <tt>false</tt> if there was a problem setting the handler's
   *          initialization parameters.
   */
  public boolean setArgs(HashMap args)
  {
    // we need to know the realm
    realm = (String)args.get("realm");
    // A challenge without a realm is refused, because credentials are looked up per realm.
    if (realm==null)
      return false;
    
    return true;
  }
  
  
  /**
   * Get the relative strength of the proxy authentication scheme.
   *
   * @return  The relative strength of the authentication scheme.
   */
  public int getStrength()
  {
    // Ranks below the Digest handler, which returns 20.
    return 5;
  }
  
  
  /**
   * Look at the initial response to the first connection attempt
   * when a request is responded to with an authentication scheme
   * handler, and determine if this handler should be used to 
   * authenticate to the proxy realm.
   *
   * @param   resp            An HTTP response that indicates that a 
   *                          connection to a proxy realm requires
   *                          authentication.
   *
   * @return  <tt>true</tt> if the response should be responded to
   *          with <tt>authenticate()</tt>, <tt>false</tt> if another
   *          handler should be found. 
   */
  public boolean checkResponse(NetHttpResponse resp)
  {
    // A 407 after credentials were sent means they were rejected. They are voided so that the next
    // authenticate() fetches new ones, and the connection must be closed.
    if (resp.getCode()==407) {
      if (authData!=null) {
        ProxyAuthDataStore.voidAuthData(authData);
        disconnect = true;
        authData = null;
      }
      
      // Clearing the cached header forces authenticate() to rebuild it from the credential store.
      auth = null;
      return true;
    }
    
    // Any other status means this handler is not needed, and the connection may stay open.
    disconnect = false;
    return false;
  }

  
  /**
   * Add the necessary authentication headers to a request for this realm.
   *
   * @param   req               The request to be authenticated.
   *
   * @throws  IOException       If getting the authentication data from
   *                            the {@link ProxyAuthDataStore} timed out
   *                            before being answered.
   */
  public void authenticate(NetHttpRequest req)
    throws IOException
  {
    // Credentials are fetched and encoded only when no header is cached. Otherwise the same value
    // is sent again.
    if (auth==null) {
      authData = ProxyAuthDataStore.getAuthData("basic",realm);
      auth = getBasicAuth(authData.getUser(),authData.getPass());
    }
    
    req.setHeader("Proxy-Authorization",auth);
  }
  
  
  /**
   * Determine if the connection of which this authentication is
   * a part needs to be closed immediately.
   *
   * @return  <tt>true</tt> if the connection over which this 
   *          authentication data was sent should be closed.
   */
  public boolean disconnectRequired()
  {
    return disconnect;
  }
  
  
  /**
   * Get the HTTP Basic authentication header payload for a particular
   * user name and password pair.
   *
   * @param   user        User name for which to construct the payload.
   * @param   pass        Password for which to construct the payload.
   *
   * @return  The encoded header payload data.
   */
  public static String getBasicAuth(String user, String pass)
  {
    // For user "a" and pass "b" the encoded input is the three characters "a:b". A colon inside
    // the user name would make the split ambiguous.
    String userPass = new StringBuffer().append(user).append(":").
                                         append(pass).toString();
    StringBuffer auth = new StringBuffer("Basic ");
    byte[] bytes;

    try {
      // If the named charset is not supported, the platform default encoding is used, so non-ASCII
      // characters may encode differently from host to host.
      bytes = userPass.getBytes("ASCII7");
    } catch (UnsupportedEncodingException ex) {
      bytes = userPass.getBytes();
    }

    Base64.encode(bytes, auth);
    
    return auth.toString();
  }
}
