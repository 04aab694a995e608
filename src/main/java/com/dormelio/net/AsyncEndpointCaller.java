package com.dormelio.net;

import com.dormelio.platform.Platform;

import java.util.HashMap;

/**
 * Facility for creating AsyncEndpoint instances of various kinds.  The
 * facility for invoking proxied endpoints is accessed via this factory.
 * The caller can get either a direct or a proxy connection endpoint
 * back depending on which method of the class is used.
 * <p>
 * Tunneling methods are looked up by name.  The safe method of operation
 * is to show a list of name in the UI that permit selection.
 * <p>
 * AsyncEndpointCaller also offers an interface for proxy authorization.
 * Proxy authorization data is handed out by the provider set with
 * {@link #setProxyAuthDataSource(com.dormelio.net.ProxyAuthDataProvider)}.
 * <p>
 * <h3>Direct Endpoint Example</h3>
 * AsyncEndpoint ep = AsyncEndpointCaller.getDirect();
 * <p>
 * <h3>HTTP Proxy Endpoint Example</h3>
 * AsyncEndpoint ep = AsyncEndpointCaller.getTunnel("http", proxyName, proxyPort);
 * <p>
 * <h3>HTTP Proxy Endpoint Example Plus Options</h3>
 * String options = "retries=2,16,40"
 * AsyncEndpoint ep = AsyncEndpointCaller.getTunnel("http", options, proxyName, proxyPort);
 */
public class AsyncEndpointCaller
{

  //#######################################################################//
  //##  Static Fields                                                    ##//
  //#######################################################################//

  /** HashMap is used to cache instances once created.*/
  private static HashMap methods = new HashMap();

  /** A HashMap of default options (overridable) indexed by method name. */
  private static HashMap defaultOptions = new HashMap();


  //#######################################################################//
  //##  Public Interface                                                 ##//
  //#######################################################################//


  /**
   * Gets an AsyncEndpoint without a tunnel.  The AsyncEndpoint will not
   * be able to handle trouble with trying to connect through a proxy and
   * will fail if attempted.
    *
   * @return an <code>AsyncEndpoint</code> for direct socket connections.
   */
  public static AsyncEndpoint getDirect()
  {
    return getEndpoint();
  }


  /**
   * Gets an AsyncEndpoint that can function with a tunnel.  This
   * relieves the API caller from having to get an AsyncTunnel, might
   * be better to just be able to get an AsyncEndpoint ?
   *
   * @param method  a string indicating the method of proxying.
   * @param proxyHost  the address of the proxy host.
   * @param proxyPort  the port number on the host.
   *
   * @return an AsyncEndpoint that will be used to complete proxied
   *         socket connections, or null if there is no such method.
   */
  public static AsyncEndpoint getTunnel(String method, String proxyHost,
    int proxyPort)
  {
    return getTunnel(method, null, proxyHost, proxyPort);
  }


  /**
   * Gets an AsyncEndpoint that can function with a tunnel.  This
   * relieves the API caller from having to get an AsyncTunnel, might
   * be better to just be able to get an AsyncEndpoint ?
   *
   * @param method  a string indicating the method of tunneling.
   * @param options  options that may be required for the specific method.
   * @param proxyHost  the address of the proxy host.
   * @param proxyPort  the port number on the host.
   *
   * @return an AsyncEndpoint that will be used to complete tunneled
   *         socket connections, or null if there is no such method.
   */
  public static AsyncEndpoint getTunnel(String method, String options,
    String proxyHost, int proxyPort)
  {
    AsyncTunnelImpl impl = getTunnelImpl(method);

    if (impl == null)
    {
      return null;
    }

    // Explicit options replace the defaults for the method entirely; the two are never merged.
    return impl.getEndpoint(proxyHost, proxyPort, getOptions(method, options));
  }

  /**
   * Used to indicate if an tunnel method is currently available and
   * capable of providing endpoints.
   *
   * @param method  the method for which ready status is tested.
   *
   * @return true if the method is available and ready, false if an
   *              invalid name was supplied.
   */
  public static boolean isTunnelMethodAvailable(String method)
  {
    return getTunnelImpl(method) != null;
  }



  /**
   * Returns the implementation class for the requested tunneling
   * method.  If the requested method is unknown, null is returned.
   *
   * @param method  the name used to request tunnels of the preferred type.
   *
   * @return the AsyncTunnelImpl instance of the proper type, or null
   *            if there is no method implemented (plugged) for that method.
   */
  private static AsyncTunnelImpl getTunnelImpl(String method)
  {
    // If we've dealt with this before, just return the same instance.

    if (methods.containsKey(method))
    {
      // Uses containsKey rather than a null check on get, because failed lookups are cached as
      // null. A null from get alone would not show whether the lookup had already failed.
      return (AsyncTunnelImpl) methods.get(method);
    }

    // The cache key keeps the caller's spelling, so "HTTP" and "http" are cached separately
    // although both resolve to the same class. An empty method string throws here, outside the
    // try, and a null one throws on the next statement.
    String key = method;

    // The name inside the dot notation is always "CapitalizedMethodName".

    method = method.substring(0, 1).toUpperCase() +
      method.substring(1).toLowerCase();

    // For example, "hTTp" becomes "Http" and then "com.dormelio.net.http.HttpAsyncTunnelImpl".
    String className = "com.dormelio.net." + method.toLowerCase() + "." +
      method + "AsyncTunnelImpl";

    // Try to get a new implementation class for this method and attempt to
    // instantiate an instance of the same.  This is wrapped in a try catch
    // so it will be handled quickly below in the null handling code.

    AsyncTunnelImpl impl = null;

    try
    {
      Class cls = Class.forName(className);

      // The tunnel class needs an accessible no-argument constructor. Otherwise the method is
      // cached as unavailable.
      impl = (AsyncTunnelImpl) cls.newInstance();
    }
    catch (Exception ex)
    {
      // If anything fails, then this method is just not going to work.
      // Since we're looking up by name there is no reason to complain.

      impl = null;
    }

    // Store the new method for later use and return it.  A null reference
    // here prevents future looks for the same.

    methods.put(key, impl);

    return impl;
  }


  /**
   * Translates a string of options declarations into a set of properties
   * to be assigned to the tunnel endpoints.
   *
   * @param method  the proxy method for which options are being parsed.
   * @param optString  the option string.
   *
   * @return the set of translated options tagged by the provided method name.
   */
  private static HashMap getOptions(String method, String optString)
  {
    // If there are explicit options, return those, otherwise return default
    // options assigned for the type of tunnel.

    if (optString == null)
    {
      // Defaults are keyed by lower-case name, matching setDefaultOptions. This returns null when
      // no defaults were set for the method.
      return (HashMap) defaultOptions.get(method.toLowerCase());
    }
    else
    {
      return EndpointCaller.parseOptions(optString);
    }
  }


  /**
   * Allows programatic setting of default options for specific types of
   * proxy connection types.  The options string is applied when a tunnel
   * of that type is requested without explicit options.
   *
   * @param method  the method type under which the options are submitted.
   * @param optString  the string of options to be stored for the method type.
   */
  public static void setDefaultOptions(String method, String optString)
  {
    HashMap opts = EndpointCaller.parseOptions(optString);

    defaultOptions.put(method.toLowerCase(), opts);
  }


  /**
   * Sets the ProxyAuthDataSource to be used for this application's proxy
   * connection requests.
   *
   * @param src  a source for proxy auth data.
   */
  public static void setProxyAuthDataSource(ProxyAuthDataProvider src)
  {
    ProxyAuthDataStore.setProvider(src);
  }


//##########################################################################//
//##  Private Methods                                                     ##//
//##########################################################################//

  /**
   * Returns a new <code>AsyncEndpoint</code>, as a direct socket activity
   * endpoint.  The endpoint is selector based when that class could be
   * loaded, otherwise it is threaded.
   *
   * @return a new async endpoint.
   */
  private static AsyncEndpoint getEndpoint()
  {
    // On Java 1.4 with endpoint security enabled, use the threaded
    // endpoint.

    if (is14 && AsyncEndpointSecurity.isEnabled())
    {
      // On Java 1.4 with endpoint security enabled this is always the threaded endpoint, whatever
      // class was chosen at load time.
      return new ThreadedAsyncEndpoint();
    }

    // Create an instance of the endpoint class chosen at load time.
    // If this fails, just revert to the thread based async implementation.

    try
    {
      // Each call returns a new endpoint; nothing is cached.
      return (AsyncEndpoint) asyncEndpointClass.newInstance();
    }
    catch (Throwable t)
    {
      return new ThreadedAsyncEndpoint();
    }
  }


//##########################################################################//
//##  Static Fields                                                       ##//
//##########################################################################//

  /** True if Java 1.4 is available. */
  private static boolean is14 = Platform.checkJavaVersion("1.4*");

  // Pick the NIO selector based endpoint class if it can be loaded and
  // instantiated, otherwise the threaded one.

  static
  {
    try
    {
      // Throwing here sends control into the catch, forcing the threaded fallback just as a load
      // failure would.
      if (NetDebug.ASYNC_NO_NIO.isEnabled())
      {
        throw new RuntimeException("NIO Async IO disabled");
      }

      Class c = Class.forName("com.dormelio.net.nio.SelectorAsyncEndpoint");

      // This instance is thrown away. It proves at load time that the class can be instantiated,
      // so getEndpoint rarely needs its fallback.
      c.newInstance();
      // asyncEndpointClass is declared after this block but has no initializer, so the value set
      // here survives class initialization. Giving the declaration an initializer would overwrite
      // it.
      asyncEndpointClass = c;
    }
    catch (Throwable t)
    {
      if (NetDebug.ASYNC_NO_THREAD.isEnabled())
      {
        // With both flags enabled this escapes the static initializer as an
        // ExceptionInInitializerError, and the class cannot be used afterwards.
        throw new RuntimeException("Thread Async IO disabled");
      }

      asyncEndpointClass = ThreadedAsyncEndpoint.class;
    }
  }

  // The endpoint class instantiated by getEndpoint().

  private static Class asyncEndpointClass;
}
