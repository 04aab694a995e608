package com.dormelio.net.httpCommon;

import com.dormelio.net.ProxyAuthData;
import com.dormelio.net.ProxyAuthDataStore;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Random;
import java.util.StringTokenizer;

/**
 * Handler for the Digest proxy scheme using MD5 or MD5-sess. It is also the AuthenticateHandler
 * that HttpHeaderParser.parseAuth calls back, so a 407 is re-read through scheme().
 */
public class DigestProxyAuthScheme
  implements ProxyAuthScheme, AuthenticateHandler
{
  
  /** The <tt>qop</tt> value used to mark an unusable <tt>qop</tt>. */
  private static final byte QOP_INVALID = -1;
  
  /** The <tt>qop</tt> value used to specify no <tt>qop</tt>. */
  private static final byte QOP_NONE    = 0;

  /** The <tt>qop</tt> value used to specify the <tt>auth</tt> operator. */
  private static final byte QOP_AUTH    = 1;
  
  /** The realm for which we're authenticating. */
  private String       realm     = null;

  /** The digest algorithm used for authentication (MD5 or MD5-sess). */
  private String       algorithm = null;

  /** The digest auth string for what we'll send as the request header. */
  private String       auth      = null;

  /** The authentication data for the realm. */
  private ProxyAuthData authData  = null;
  
  /** The nonce to used for authentication for the current session. */
  private String       nonce     = null;
  
  /** The opaque string to be used for authentication for the current session. */
  private String       opaque    = null;
  
  /** The <tt>qop</tt> value to be used for authentication for the current session. */
  private byte         qop       = QOP_INVALID;
  
  /** The previous nonce, used to reset the nonce count. */
  private String       lastNonce = null;
  
  /** The nonce count to use when authenticating with the previous nonce. */
  private int          lastNonceCount = 0;
  
  /** The MD5 utility object used for computing authentication digests. */
  private MessageDigest md5      = null;
  
  /** The Random Number Generator used for generating client nonces. */
  private Random rnd = new Random();

  /** The disconnectRequired flag. */
  private boolean      disconnect = true;


  /**
   * Creates a Digest proxy authentication scheme handler.
   */
  public DigestProxyAuthScheme()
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
    // Parsed values are held in locals until every check passes, so a refused challenge leaves the
    // previous realm, nonce, opaque and qop in place.
    String chkRealm = null;
    String chkAlgorithm = null;
    String chkNonce = null;
    String chkOpaque = null;
    byte   chkQop = QOP_INVALID;
    
    // The digest object is created once and reused. H() resets it before each hash.
    if (md5==null) {
      try {
        md5 = MessageDigest.getInstance("MD5");
      } catch (NoSuchAlgorithmException ex) {
        // we can't do digest authentication
        return false;
      }
    }
    
    chkRealm = (String)args.get("realm");
    chkAlgorithm = (String)args.get("algorithm");
    chkNonce = (String)args.get("nonce");
    chkOpaque = (String)args.get("opaque");
    
    // default algorithm is MD5
    if (chkAlgorithm==null)
      chkAlgorithm = "MD5";
      
    // we only know MD5 and MD5-sess
    if (!(chkAlgorithm.equals("MD5") || chkAlgorithm.equals("MD5-sess")))
      return false;

    // Only the "auth" option is accepted. A qop list without it leaves qop invalid, and the
    // challenge is refused.
    String qopValue = (String)args.get("qop");
    if (qopValue!=null) {
      StringTokenizer t = new StringTokenizer(qopValue,",");
      while (t.hasMoreTokens()) {
        String option = t.nextToken();
        if (option.equals("auth")) {
          chkQop = QOP_AUTH;
          break;
        }
      }
    } else if (chkAlgorithm.equals("MD5")) {
      chkQop = QOP_NONE;
    }

    // Refuses a qop list lacking "auth", and MD5-sess sent with no qop at all. Plain MD5 without
    // qop falls back to the older response form.
    if (chkQop==QOP_INVALID) 
      return false;
    
    realm = chkRealm;
    algorithm = chkAlgorithm;
    nonce = chkNonce;
    opaque = chkOpaque;
    qop = chkQop;

    return true;
  }
  
  
  /**
   * Get the relative strength of the digest authentication scheme.
   *
   * @return  The relative strength of the authentication scheme.
   */
  public int getStrength()
  {
    // Ranks above the Basic handler, which returns 5.
    return 20;
  }
  
  
  /**
   * Look at the initial response to the first connection attempt
   * when a request is responded to with an authentication scheme
   * handler, and determine if this handler should be used to 
   * authenticate to the realm.
   *
   * @param   resp            An HTTP response that indicates that a 
   *                          connection to a realm requires
   *                          authentication.
   *
   * @return  <tt>true</tt> if the response should be responded to
   *          with <tt>authenticate()</tt>, <tt>false</tt> if another
   *          handler should be found. 
   */
  public boolean checkResponse(NetHttpResponse resp) 
    throws IOException
  {
    switch (resp.getCode()) {
      // When the parsed Proxy-Authentication-Info arguments contain nextnonce, it replaces the
      // nonce. The next request then uses it, and getNC restarts the count at 1.
      case 200 :
        {
          // maybe the server has a new nonce for us
          String hdr = resp.getHeader("proxy-authentication-info");
          if (hdr!=null) {
            HashMap args = HttpHeaderParser.parseArgList(hdr);
            if (args.containsKey("nextnonce")) 
              nonce = (String)args.get("nextnonce");
          }
          
          disconnect = false;
        }
        break;
      
      case 407 :
        // Keeps the nonce in use before the challenge is re-parsed, because parseAuth calls
        // scheme(), which may replace it through setArgs().
        String sent = nonce;
        HttpHeaderParser.parseAuth(resp,this);
        // a stale nonce that came with a new one keeps the credentials (scheme())
        if (authData!=null && sent.equals(nonce)) {
          ProxyAuthDataStore.voidAuthData(authData);
          authData = null;
        }
        
        // The connection is closed after a 407, and the header is recomputed on the next
        // authenticate().
        disconnect = true;
        auth = null;
        return true;
        
      default :
        disconnect = false;
        break;
    }
    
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
    // Credentials are fetched only when none are held, for example after a 407 voided them. The
    // header itself is rebuilt for every request, because cnonce and nc change each time.
    if (authData==null) 
      authData = ProxyAuthDataStore.getAuthData("basic",realm);

    auth = getDigestAuth(req);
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
   * Get the HTTP Digest authentication header payload for a particular
   * user name and password pair, with the relevant arguments.
   *
   * @param   req         The request that we're authenticating.
   *
   * @return  The encoded header payload data.
   *
   * @throws  IOException If the request URI could not be obtained.
   */ 
  private String getDigestAuth(NetHttpRequest req)
    throws IOException
  {
    StringBuffer authHdr = new StringBuffer("Digest ");
    // Random value from 0 to 2^64-1 in lowercase hex, up to 16 digits with no leading zeros, so a
    // new one is used for every request.
    String cnonce = new BigInteger(64,rnd).toString(16);
    String user = authData.getUser();
    String pass = authData.getPass();
    
    authHdr.append("username=\"").append(user).append("\"");
    authHdr.append(",realm=\"").append(realm).append("\"");
    authHdr.append(",nonce=\"").append(nonce).append("\"");
    authHdr.append(",uri=\"").append(req.getURI()).append("\"");
    
    if (opaque!=null)
      authHdr.append(",opaque=\"").append(opaque).append("\"");
      
    // Called for every request, even without qop, so the count for this nonce advances either way.
    String nc = getNC(nonce);
    
    if (qop==QOP_AUTH)
      authHdr.append(",qop=\"auth\"").append(",nc=").append(nc).
              append(",cnonce=\"").append(cnonce).append("\"");

    // compute the digest
    String A1 = new StringBuffer().append(user).append(":").append(realm).
                                   append(":").append(pass).toString();

    // For MD5-sess, A1 becomes H(user:realm:pass):nonce:cnonce, so HA1 changes with every cnonce.
    if (algorithm.equals("MD5-sess"))
      A1 = new StringBuffer().append(H(A1)).append(":").append(nonce).
                              append(":").append(cnonce).toString();

    // A2 is method:uri. getMethod() indexes COMMANDS, so a value outside that array throws
    // ArrayIndexOutOfBoundsException.
    String A2 = new StringBuffer().
      append(NetHttpRequest.COMMANDS[req.getMethod()]).append(":").
      append(req.getURI()).toString();

    String HA1 = H(A1);
    String HA2 = H(A2);
    
    String digest;
    
    // With qop=auth the response is H(HA1:nonce:nc:cnonce:auth:HA2). Without qop it is
    // H(HA1:nonce:HA2). The nc and cnonce must match the ones already put in the header.
    if (qop==QOP_AUTH)
      digest = KD(HA1,new StringBuffer().append(nonce).
                                         append(":").append(nc).
                                         append(":").append(cnonce).
                                         append(":auth:").append(HA2).
                                         toString());
    else
      digest = KD(HA1,new StringBuffer().append(nonce).append(":").
                                         append(HA2).toString());
 
    authHdr.append(",response=\"").append(digest).append("\"");
    
    return authHdr.toString();
  }
  
 
  /**
   * Helper method to compute the hash function in the digest calculation.
   *
   * @param   arg       The string with which to calculate the hash.
   *
   * @return  The computed hash, represented as a hexadecimal string.
   */
  private String H(String arg)
  {
    byte[] outBytes;
    // The shared digest object is reset so no bytes from an earlier call leak into this hash.
    md5.reset();
    byte[] inBytes; 
    
    try {
      inBytes = arg.getBytes("ASCII7");
    } catch (UnsupportedEncodingException ex) {
      inBytes = arg.getBytes();
    }
    
    outBytes = md5.digest(inBytes);
    
    StringBuffer outBuf = new StringBuffer(32);
    for (int i=0; i<outBytes.length; i++) {
      byte b = outBytes[i];
      // Each byte becomes two lowercase hex digits, high nibble first. The 0x0F mask drops sign
      // extension, so byte 0xA7 gives "a7" and the result is always 32 characters.
      outBuf.append(Character.forDigit(((b)>>4)&0x0F,16));
      outBuf.append(Character.forDigit((b)&0x0F,16));
    }
    
    return outBuf.toString();
  } 
  
 
  /**
   * Helper method to compute the hash wrapper in the digest calculation.
   *
   * @param   secret    The secret with which to calculate the hash.
   * @param   data      The data to hash together with the secret.
   *
   * @return  The computed hash, represented as a hexadecimal string.
   */ 
  private String KD(String secret, String data)
  {
    return H(new StringBuffer().append(secret).append(":").
                                append(data).toString());
  } 
  
  
  /**
   * Helper method to compute the nonce count.  This is just the
   * number of times we used the current nonce.
   *
   * @param   nonce     Current nonce.
   *
   * @return  Nonce count for the nonce Hex-encoded to eight digits.
   */
  private String getNC(String nonce)
  {
    StringBuffer nc = new StringBuffer(8);
    
    // The count rises while the same nonce is reused and restarts at 1 when the nonce changes.
    if (nonce.equals(lastNonce)) {
      lastNonceCount++;
    } else {
      lastNonceCount = 1;
    }

    lastNonce = nonce;
    // Always eight hex digits, most significant first: count 1 gives "00000001", and count 26
    // gives "0000001a".
    for (int i=7; i>=0; i--) {
      int digit = (lastNonceCount>>(4*i))&0xf;
      nc.append(Character.forDigit(digit,16));
    }
    
    return nc.toString();
  }
  
  
  /**
   * This method is called by {@link HttpHeaderParser#parseAuth} for each
   * authentication scheme found in the Proxy-Authenticate header field
   * of a server response.
   *
   * @param   name            Authentication scheme to be used.
   * @param   args            Authentication data to be used.
   *
   * @return  <tt>false</tt> if this handler accepted the scheme and
   *          the search should stop, <tt>true</tt> if the parser should
   *          keep looking for another scheme.
   */
  public boolean scheme(String name, HashMap args)
  {
    // do we handle this scheme
    if (!name.equals("digest")) 
      return true; 
    
    //  could we use the supplied arguments
    if (!setArgs(args)) 
      return true;
    
    // check the "stale" flag to see if we can retry the request
    String stale = (String)args.get("stale");
    // Without stale=true the new challenge means the credentials were rejected, so they are
    // voided. With stale=true only the nonce expired, and the held credentials are reused with the
    // new nonce.
    if ((stale==null || stale.equalsIgnoreCase("false")) && authData!=null) {
      ProxyAuthDataStore.voidAuthData(authData);
      authData = null;
    }

    // return false (which means stop looking for a scheme) always
    return false;
  }
}
