package com.dormelio.net;

import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.Principal;
import java.security.Provider;
import java.security.Security;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import java.security.cert.X509Certificate;

/**
 * Abstract base class for classes implementing endpoint security
 * using Java1.4 & JSSE.  This shared base code provides all of the functionality
 * for the Async and Blocking endpoint implementations.
 */
public abstract class AbstractEndpointSecurity
{
  /** The internationalization support object. */
  protected static I18n i18n = new I18n(AbstractEndpointSecurity.class);

  /** SSL Signature byte whose value is ignored. */
  static final int HS_IGNORE = -1;

  /** SSL Signature byte indicating "major" part of version is to be used. */
  static final int HS_MAJOR = -2;

  /** SSL Signature byte indicating "minor" part of version is to be used. */
  static final int HS_MINOR = -3;

  /** V3 SSL handshake record message signature. */
  static final int[] V3HANDSHAKE = {22, 3, HS_MINOR, HS_IGNORE, HS_IGNORE, 1, HS_IGNORE, HS_IGNORE, HS_IGNORE, 3, HS_MINOR};

  /** SSL v2 short handshake record message signature. */
  static final int[] V2HANDSHAKE = {128, HS_IGNORE, 1, HS_MAJOR, HS_MINOR};

  /** Set when setup has been completed. */
  protected static boolean setupComplete = false;

  /** Set when we are unable to setup support for Java1.4 style
  * SSL.
  */
  protected static boolean setupFailed = false;

  /** Identifier for the SSL provider to be used by JSSE. */
  protected static String dftProvider = null;
  /**
   * Built once by setup with default key and trust managers. Only dftFactory is read elsewhere, by
   * getCiphers; getDefaultContext and getContext create fresh contexts instead.
   */
  protected static SSLContext dftContext = null;
  protected static SSLSocketFactory dftFactory = null;

  /** References to directly supported async SSL classes and methods. */
  protected static Method createEngine = null;
  /**
   * After setup these are either all set or all null.
   */
  protected static Class sslEngineCls = null;
  protected static Class asyncSSLEndpointCls = null;
  protected static Constructor clientAsyncSSLEndpoint = null;
  protected static Constructor serverAsyncSSLEndpoint = null;
  protected static Method getAsyncCertChain = null;

  /** An object to use for synchronization. */
  protected static Object lock = new Object();

  /** Constant items for invoking methods via reflection. */
  protected static Class[] emptySig = {};
  protected static Object[] emptyArgs = {};
  protected static String[] noCiphers = {};

  /** Set to bypass certificate validation. */
  protected static boolean alwaysValidate = false;


  /**
   * Constructor for subclasses.
   */
  protected AbstractEndpointSecurity()
  {
  }


  /**
   * Set flag that controls whether a target is always accepted in response
   * to a new certificate.  This is a debug/configuration variable that
   * should be used only when absolutely necessary as it allows creation
   * of SSL connections (after certificate validation) to a form to which
   * the connection is not intended.  The setting will affect all existing
   * SSL connections managed by this class.
   *
   * @param accept  set to true to make this accept all targets as valid.
   */
  public static void setAlwaysAcceptValidation(boolean accept)
  {
    // Static, so it applies to every later verifyDestination call in the process. When true, a
    // chain that fails the name tests is accepted without asking the query.
    alwaysValidate = accept;
  }


  /**
   * Returns true if Java1.4 style SSL endpoint security is available.
   * When the default state changes, this will initialize to information
   * for Java1.4 and JSSE style SSL connections.
   *
   * @return true if Java1.4 style SSL endpoints are available.
   */
  public static boolean isAvailable()
  {
    // Do setup if not done.  Catch "our" exception because there is no
    // reasonable way to report it.

    try
    {
      // setup throws only after a failure, and failure is permanent, so a false here never turns
      // true later.
      setup();
    }
    catch (EndpointSecurityException ex)
    {
      return false;
    }

    // Report the result of our setup attempts.

    return setupComplete && !setupFailed;
  }


  /**
   * Returns the string array of cipher names supported by this SSL
   * implementation.
   *
   * @return the array of cipher names or an empty array if setup failed
   *            for any reason.
   */
  public static String[] getCiphers()
  {
    // Catching Throwable turns a failed setup, or a provider error, into the empty array instead
    // of an exception.
    try
    {
      setup();
      return dftFactory.getSupportedCipherSuites();
    }
    catch (Throwable t)
    {
      // Shared zero-length array; it cannot be modified, so handing it out is harmless.
      return noCiphers;
    }
  }


  /**
   * Verifies that an endpoint is connecting to the host in the URL given it.
   * This allows direct verification for all types of endpoint security, not just
   * for those used by JSSE.
   * <p>
   * Primary acceptance is based on name match with the certificate CN, but
   * extended verification can be done via a query object if available.
   * A completely new certificate requires that the secondary validation pass.
   *
   * @param sockAddr     the IP address of the remote socket partner.
   * @param certChain    the certificate chain presented by the responding host
   * @param destination  the host name or IP dot notation name of the destination.
   * @param query        the query object for secondary certificate validation.
   *
   * @throws EndpointSecurityException if the identity can not be verified.
   */
  protected static void verifyDestination(InetAddress sockAddr,
    X509Certificate[] certChain,
    String destination,
    SSLTargetQuery query)
    throws EndpointSecurityException
  {
    // Stays empty when the subject has no CN= part, and is passed to the query that way.
    String CN = "";
    CertPrincipals[] pChain = null;

    // Any failure while examining the certificate falls through to the
    // rejection below.

    try
    {
      // Convert to the proper util certificates so we don't have to deal with
      // inconsistencies between Notary and JSSE interfaces.

      pChain = new CertPrincipals[certChain.length];

      // Index 0 is taken as the peer's own certificate. A null or empty chain throws inside this
      // try and ends in the rejection below.
      for (int i = 0; i < certChain.length; i++)
      {
        Principal subject = certChain[i].getSubjectDN();
        Principal issuer = certChain[i].getIssuerDN();

        pChain[i] = new CertPrincipals(subject, issuer);
      }

      // Make sure the certificate presented was actually for the domain we
      // connected to.  Try primary test first (CN matches host name).  Then
      // check for a hosted domain form.

      String DN = pChain[0].subject.getName();
      int idx = DN.indexOf("CN=");

      if (idx >= 0)
      {
        CN = DN.substring(idx + 3);
        idx = CN.indexOf(',');

        if (idx >= 0)
        {
          CN = CN.substring(0, idx);
        }

        // Test for the host name.

        if (CN.equalsIgnoreCase(destination))
        {
          return;
        }

        // Test for hosted subdomain coverage ( *.domainName covers one label ).

        String lowerCN = CN.toLowerCase();
        String lowerHost = destination.toLowerCase();
        int dot = lowerHost.indexOf('.');

        if (lowerCN.startsWith("*.") && (dot > 0) &&
          lowerHost.substring(dot).equals(lowerCN.substring(1)))
        {
          return;
        }
      }

      // If allowed, we still give the user a chance to validate the connection.

      if (alwaysValidate || ((query != null) &&
        query.allowConnection(destination, sockAddr, CN, pChain)))
      {
        // alwaysValidate is tested first, so the query is not consulted when it is set. The query
        // is only reached after both name tests fail. An exception thrown by the query also ends
        // in rejection.
        return;
      }
    }
    catch (Exception io)
    {
      // Handled below...
    }

    // If none of the tests succeeded, or we had trouble examining the domain
    // name of the connection, we just dump the connection.  The user has some
    // "not negotiable" expectation of connecting to a specific host or we
    // wouldn't have been attempting an SSL connection.

    throw new EndpointSecurityException("Unable to verify target of SSL connections.");
  }


  /**
   * Tests a record signature value for compatibility to its expected value.
   * The expected value may be an explicit byte value, or one of the signature
   * equates.
   *
   * @param found  the value found in the accumulated signature.
   * @param sig    the corresponding signature value from a table.
   *
   * @return true if the values are consistent for signature compatibility.
   */
  protected static boolean checkSignature(int found, int sig)
  {
    // Stop immediately if the accumulator has been reset.  If we won't have
    // the complete value, there's no use comparing parts of it.

    if (found < 0)
    {
      return false;
    }

    // For overriding flags, do the appropraite test.  Otherwise, we can just
    // test for exact equality.

    switch (sig)
    {
      case HS_MINOR :
        {
          // found is already known to be non-negative here, so this accepts 0 through 3.
          return found <= 3;
        }

      case HS_MAJOR :
        {
          return (found == 2) || (found == 3);
        }

      case HS_IGNORE :
        {
          return true;
        }

      // Explicit table entries are non-negative, so they never collide with the negative equates
      // handled above.
      default :
        {
          return (found == sig);
        }
    }
  }


  /**
   * One time setup for "reflectively" loaded classes and methods.
   *
   * @throws EndpointSecurityException if SSL is not supported.
   */
  protected static void setup()
    throws EndpointSecurityException
  {
    // Try to fast out if we've done this before.  If we've set up, but failed
    // just report it to the user.

    if (setupComplete)
    {
      return;
    }

    // Failure is sticky: setup is never retried for the life of the process, and every later call
    // throws.
    if (setupFailed)
    {
      throw new EndpointSecurityException(i18n.getString("EndpointSecurity.unavailable"));
    }

    // Go ahead and try to set everything up.  We use a synchronized block to
    // prevent multiple threads from messing with this operation.

    synchronized (lock)
    {
      // Redo the state check in case some other thread already finished
      // the process of failing...

      if (!setupComplete && !setupFailed)
      {
        try
        {
          // Allow for an overriding JSSE SSL provider to be specified.

          dftProvider = System.getProperty("com.dormelio.net.sslProvider");

          // If the provider is defined via class name, create an instance
          // of the provider and add it to the list of available providers.

          if (dftProvider != null)
          {
            // A dot marks a provider class name, which is loaded and installed. A value without
            // one is used directly as a registered provider name.
            if (dftProvider.indexOf('.') > 0)
            {
              Class providerCls = Class.forName(dftProvider);
              Provider provider = (Provider) providerCls.newInstance();

              Security.addProvider(provider);
              // Replaces the class name with the registered provider name, which the getInstance
              // calls here and in getDefaultContext and getContext require.
              dftProvider = provider.getName();
            }

            dftContext = SSLContext.getInstance("SSL", dftProvider);
          }
          else
          {
            dftContext = SSLContext.getInstance("SSL");
          }

          // If we succeeded in creating our default context, save the initial
          // variables that need to be handled.  Start up the default SSL socket
          // factory.

          dftContext.init(null, null, null);
          dftFactory = dftContext.getSocketFactory();

          // Some of the JDK 1.5 and greater style methods and classes must be
          // handled via reflection as they are not declared for pre 1.5
          // compilation.  If we're running 1.5 or later, the class lookups
          // and methods will get retrieved here.  We don't log this being
          // a reflective lookup issue as this folds into the conventional
          // set up for JDK 1.5.

          try
          {
            Class[] clientSig;
            Class[] serverSig;

            // Looked up reflectively so the class still works where SSLEngine does not exist.
            // Failure here only disables async SSL; it does not fail setup.
            createEngine = SSLContext.class.getMethod("createSSLEngine", emptySig);

            sslEngineCls = Class.forName("javax.net.ssl.SSLEngine");
            asyncSSLEndpointCls = Class.forName(
                "com.dormelio.net.nio.ssl.AsyncSSLEndpoint");

            clientSig = new Class[]{AsyncEndpoint.class,
                sslEngineCls,
                AsyncSecurityListener.class};

            serverSig = new Class[]{AsyncEndpoint.class,
                sslEngineCls,
                boolean.class,
                AsyncSecurityListener.class};

            // These signatures must match the AsyncSSLEndpoint constructors exactly. The client
            // form takes (AsyncEndpoint, SSLEngine, AsyncSecurityListener), and the server form
            // inserts a boolean before the listener. A mismatch falls into the catch below and
            // silently disables async SSL.
            clientAsyncSSLEndpoint =  asyncSSLEndpointCls.getConstructor(clientSig);
            serverAsyncSSLEndpoint =  asyncSSLEndpointCls.getConstructor(serverSig);
            getAsyncCertChain = asyncSSLEndpointCls.getMethod("getPeerCertificateChain",
                emptySig);
          }
          catch (Throwable t)
          {
            // If we can't set up reflective dependent items, we just have
            // no support for security on the creation of the async endpoints.

            sslEngineCls = null;
            // All reflective references are cleared together, so a partial lookup never leaves
            // some set and others null. Callers can test any one of them for async SSL support.
            asyncSSLEndpointCls = null;
            createEngine = null;
            clientAsyncSSLEndpoint = null;
            serverAsyncSSLEndpoint = null;
            getAsyncCertChain = null;
          }

          // At this point everything is OK.  We indicate the object is initialized
          // for use.

          setupComplete = true;

          // Show ciphers if available.  Show a list to the list to the
          // debug logs.

          if (NetDebug.SSL.show())
          {
            // setupComplete is already true, so the nested setup() inside getCiphers returns at
            // its fast path instead of running setup again. The lock is reentrant for this thread.
            String[] ciphers = getCiphers();
            StringBuffer buf = new StringBuffer();

            buf.append("Supported SSL Ciphers:");

            for (int i = 0; i < ciphers.length; i++)
            {
              buf.append("\n    ");
              buf.append(ciphers[i]);
            }

            Debug.message(AbstractEndpointSecurity.class, "setup", buf.toString());
          }
        }
        catch (Throwable t)
        {
          // Display the failure in the logs when debugging.

          if (NetDebug.SSL.show())
          {
            Debug.exception(AbstractEndpointSecurity.class, "setup", t, true);
          }

          // Just set the failure flag, this prevents having to throw an error
          // or exception every time an attempt to set up for JSSE is performed.

          setupFailed = true;
        }
      }
    }

    // If we weren't able to handle the setup, we report this to the user.

    if (setupFailed)
    {
      // Also reached by threads that waited on the lock while another thread failed setup.
      throw new EndpointSecurityException(i18n.getString("EndpointSecurity.unavailable"));
    }
  }


  /**
   * Returns an SSL socket factory for the supplied key and trust certificate
   * stores.
   *
   * @param keyStore    key store file containing client's certificate.
   * @param keyStorePw  key store password for the client certificates.
   * @param trustStore  key store file containing trusted root certificates.
   * @param trustStorePw  trust store password for the trusted certificates.
   *
   * @return the factory for the SSL certificate stores.
   *
   * @throws FileNotFoundException if trouble finding a key store file.
   * @throws EndpointSecurityException if SSL support is not available.
   */
  protected static SSLSocketFactory getFactory(File keyStore, char[] keyStorePw,
    File trustStore, char[] trustStorePw)
    throws FileNotFoundException, EndpointSecurityException
  {
    // Set up if needed.  We need the context for the appropriate stores.
    SSLSocketFactory fact = null;

    setup();

    // A new context per call: each factory reflects the store files as they are read now.
    SSLContext context = getContext(keyStore, keyStorePw, trustStore,
        trustStorePw);

    try
    {
      fact = context.getSocketFactory();
    }
    catch (Exception ex)
    {
      throw new EndpointSecurityException(i18n.getString("EndpointSecurity.unavailable"));
    }

    return fact;
  }


  /**
   * Returns a default SSL socket factory.  This is the default factory
   * that can be used for basic SSL connections using default keys /
   * certificates.
   *
   * @return the default SSL socket factory.
   *
   * @throws EndpointSecurityException if SSL is not supported.
   */
  protected static SSLSocketFactory getDefaultFactory()
    throws EndpointSecurityException
  {
    // Set up if needed.  We need the default factory.
    SSLSocketFactory fact = null;

    setup();

    SSLContext context = getDefaultContext();

    try
    {
      fact = context.getSocketFactory();
    }
    catch (Exception ex)
    {
      throw new EndpointSecurityException(i18n.getString("EndpointSecurity.unavailable"));
    }

    return fact;
  }


  /**
   * Returns a default SSL context.  This is the default context
   * that can be used for basic SSL connections using default keys /
   * certificates.  This differs from getDefaultFactory() in that it
   * returns a SSLContext instead of the SSLSocketFactory.
   *
   * @return the default SSL context.
   *
   * @throws EndpointSecurityException if SSL is not supported.
   */
  protected static SSLContext getDefaultContext()
    throws EndpointSecurityException
  {
    // Set up if needed.  We need the default factory.
    SSLContext context = null;

    setup();

    try
    {
      // Uses the same provider resolved during setup. Each call returns a new context, not
      // dftContext.
      if (dftProvider == null)
      {
        context = SSLContext.getInstance("SSL");
      }
      else
      {
        context = SSLContext.getInstance("SSL", dftProvider);
      }

      // Initialize the context with the default key and trust managers.

      context.init(null, null, null);
    }
    catch (Exception ex)
    {
      throw new EndpointSecurityException(i18n.getString("EndpointSecurity.unavailable"));
    }

    return context;
  }


  /**
   * Returns an SSL context for the supplied key and trust certificate
   * stores.
   *
   * @param keyStore    key store file containing client's certificate.
   * @param keyStorePw  key store password for the client certificates.
   * @param trustStore  key store file containing trusted root certificates.
   * @param trustStorePw  trust store password for the trusted certificates.
   *
   * @return the SSL context for the supplied key and trust stores.
   *
   * @throws FileNotFoundException if trouble finding a key store file.
   * @throws EndpointSecurityException if SSL support is not available.
   */
  protected static SSLContext getContext(File keyStore, char[] keyStorePw,
    File trustStore, char[] trustStorePw)
    throws FileNotFoundException, EndpointSecurityException
  {
    // Set up if needed.  We need the context for the appropriate stores.

    setup();

    // Stores are loaded before any context exists, so a missing file propagates as
    // FileNotFoundException. A null store yields null managers, which SSLContext.init replaces
    // with the installed defaults.
    KeyManager[] keyManagers = getKeyManagers(keyStore, keyStorePw);
    TrustManager[] trustManagers = getTrustManagers(trustStore, trustStorePw);
    SSLContext context = null;

    try
    {
      if (dftProvider == null)
      {
        context = SSLContext.getInstance("SSL");
      }
      else
      {
        context = SSLContext.getInstance("SSL", dftProvider);
      }

      // Initialize the context with the key and trust managers of the
      // supplied stores.

      context.init(keyManagers, trustManagers, null);
    }
    catch (Exception ex)
    {
      throw new EndpointSecurityException(i18n.getString("EndpointSecurity.unavailable"));
    }

    return context;
  }


  //#######################################################################//
  //##  KeyStore Help Methods                                            ##//
  //#######################################################################//


  /**
   * Creates a key manager set from a key store file.
   *
   * @param keyStore    key store file containing client's certificate.
   * @param keyStorePw  key store password for the client certificates.
   *
   * @return an array of the key managers associated with the key store.
   *
   * @throws FileNotFoundException if trouble finding a key store file.
   * @throws EndpointSecurityException if SSL support is not available.
   */
  private static KeyManager[] getKeyManagers(File keyStore, char[] keyStorePw)
    throws FileNotFoundException, EndpointSecurityException
  {
    // If there is no keystore specified, we can not bother with trying to
    // add anything.

    if (keyStore == null)
    {
      // Null lets SSLContext.init fall back to the default key managers.
      return null;
    }

    // Set up if needed.  We need the context for the appropriate stores.

    setup();

    KeyManager[] keyManagers = null;
    // Called outside the try so its FileNotFoundException and EndpointSecurityException reach the
    // caller unchanged.
    KeyStore store = getKeyStore(keyStore, keyStorePw);

    // Attempt to set up a new SSL socket factory.  If we're able to do
    // this good.  If not, we just won't do anything different.  If the
    // problem is that the keystore was not found we pass this information
    // back to the caller.

    try
    {
      String algorithm = KeyManagerFactory.getDefaultAlgorithm();
      KeyManagerFactory kFact = KeyManagerFactory.getInstance(algorithm);

      // The same password must unlock both the store and its key entries.
      kFact.init(store, keyStorePw);

      keyManagers = kFact.getKeyManagers();
    }
    catch (Exception ex)
    {
      if (ex instanceof FileNotFoundException)
      {
        throw (FileNotFoundException) ex;
      }
      else
      if (ex instanceof EndpointSecurityException)
      {
        throw (EndpointSecurityException) ex;
      }
      else
      {
        throw new EndpointSecurityException(i18n.getString("EndpointSecurity.unavailable"));
      }
    }

    return keyManagers;
  }


  /**
   * Creates an trust manager set from a trust store file.
   *
   * @param trustStore  key store file containing trusted
   *        root certificates.
   * @param trustStorePw  trust store password for the trusted
   *        certificates.
   *
   * @return an array of the trust managers associated with the trust store.
   *
   * @throws FileNotFoundException if trouble finding the key store file.
   * @throws EndpointSecurityException if SSL support is not available.
   */
  private static TrustManager[] getTrustManagers(File trustStore,
    char[] trustStorePw)
    throws FileNotFoundException, EndpointSecurityException
  {
    // If there is no truststore specified, we can not bother with trying to
    // add anything.

    if (trustStore == null)
    {
      return null;
    }

    // Set up if needed.  We need the context for the appropriate stores.

    setup();

    TrustManager[] trustManagers = null;
    KeyStore store = getKeyStore(trustStore, trustStorePw);

    // Attempt to set up a new SSL socket factory.  If we're able to do
    // this good.  If not, we just won't do anything different.  If the
    // problem is that the truststore was not found we pass this information
    // back to the caller.

    try
    {
      String algorithm = TrustManagerFactory.getDefaultAlgorithm();
      TrustManagerFactory tFact = TrustManagerFactory.getInstance(algorithm);

      // The trust store password is used only to load the store; TrustManagerFactory.init takes
      // none.
      tFact.init(store);

      trustManagers = tFact.getTrustManagers();
    }
    catch (Exception ex)
    {
      if (ex instanceof FileNotFoundException)
      {
        throw (FileNotFoundException) ex;
      }
      else
      if (ex instanceof EndpointSecurityException)
      {
        throw (EndpointSecurityException) ex;
      }
      else
      {
        throw new EndpointSecurityException(i18n.getString("EndpointSecurity.unavailable"));
      }
    }

    return trustManagers;
  }


  /**
   * Tests the password to a key store and returns true if the key
   * store passes password checks.
   *
   * @param file  the key/trust store file to check.
   * @param password  the password to associate with the keystore.
   *
   * @return true if the password is correct.
   */
  public static boolean checkKeyStore(File file, char[] password)
  {
    boolean succeeded = false;

    try
    {
      // Any failure, including a missing file or wrong password, reports false.
      KeyStore ks = getKeyStore(file, password);

      if (ks != null)
      {
        succeeded = true;
      }
    }
    catch (Throwable t)
    {
      // Just report the failure.
    }

    return succeeded;
  }


  /**
   * Returns a key store object for a supplied key/trust store file.  The
   * method first tries to load the file using the SUN default key /
   * trust store type (JKS).  If this fails, it tries to load the file
   * assuming it is a PKCS12 key store.
   *
   * @param file  the key/trust store file.
   * @param pw  the password chars to use to get into the key store.
   *
   * @return the KeyStore for the set of certificates/keys.
   *
   * @throws EndpointSecurityException if the key store can't be read.
   */
  private static KeyStore getKeyStore(File file, char[] pw)
    throws EndpointSecurityException, FileNotFoundException
  {
    KeyStore store = null;
    // JKS is tried first, then PKCS12.
    String[] types = {"JKS", "PKCS12"};

    setup();

    // Treat the file as if it could be any certificate format.  The key/trust
    // stores should / can be set up using Java's"keytool".

    for (int i = 0; i < types.length; i++)
    {
      // A new stream for each attempt, since a failed load may have consumed part of the previous
      // one. This is outside the try, so a missing file throws FileNotFoundException on the first
      // pass instead of being skipped.
      FileInputStream fis = new FileInputStream(file);

      try
      {
        KeyStore ks = KeyStore.getInstance(types[i]);
        ks.load(fis, pw);
        store = ks;
        break;
      }
      catch (Exception ex)
      {
        // Try the next format of we can...
      }
      finally
      {
        try
        {
          fis.close();
        }
        catch (IOException io)
        {
          // If we come here it means we really couldn't read the key
          // store but it isn't something we need to report.
        }
      }
    }

    // If we couldn't find a certificate store this way, we just give up.

    if (store == null)
    {
      // Reached when no listed type could load the file, whether from a wrong password or an
      // unsupported format.
      throw new EndpointSecurityException(i18n.getString("EndpointSecurity.cantLoadKeyStore",
          file.getPath()));
    }

    // Had it...

    return store;
  }
}
