package com.dormelio.net;

import com.dormelio.net.direct.DirectEndpoint;

import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * This class is used to get Endpoints to a specific server.
 * It provides facilities to tunnel the connections through
 * proxies.
 */
public class EndpointCaller
{
    private static HashMap defaultOptions = new HashMap();

    private EndpointCaller()
    {
    }

    /**
     * Get a new endpoint connected to the specified location. The
     * caller should always close the endpoint when finished.
     *
     * @param   host    the name of the called host.
     * @param   port    the TCP port on which the called host is listening.
     * @return  A connected endpoint.
     * @throws IOException if the connection failed.
     */
    public static Endpoint direct(String host, int port)
    throws IOException
    {
        return new DirectEndpoint(host, port);
    }

    /**
     * Get a new endpoint connected to the specified location. The
     * caller should always close the endpoint when finished.
     *
     * @param   addr    the IP address of the called host.
     * @param   port    the TCP port on which the called host is listening.
     * @return  A connected endpoint.
     * @throws IOException if the connection failed.
     */
    public static Endpoint direct(InetAddress addr, int port)
    throws IOException
    {
        return new DirectEndpoint(addr, port);
    }

    /**
     * Get a new endpoint connected to the specified location. The
     * caller should always close the endpoint when finished.
     * <p>
     * This method gives the caller the ability to specify the
     * address and port of the local side of the socket connection.
     *
     * @param   host    the name of the called host.
     * @param   port    the TCP port on which the called host is listening.
     * @param   localAddr   the local address to bind to.
     * @param   localPort   the local port to bind to.
     * @return  A connected endpoint.
     * @throws IOException if the connection failed.
     */
    public static Endpoint direct(String host, int port,
                                  InetAddress localAddr, int localPort)
    throws IOException
    {
        return new DirectEndpoint(host, port, localAddr, localPort);
    }

    /**
     * Get a new endpoint connected to the specified location. The
     * caller should always close the endpoint when finished.
     * <p>
     * This method gives the caller the ability to specify the
     * address and port of the local side of the socket connection.
     *
     * @param   addr    the IP address of the called host.
     * @param   port    the TCP port on which the called host is listening.
     * @param   localAddr   the local address to bind to.
     * @param   localPort   the local port to bind to.
     * @return  A connected endpoint.
     * @throws IOException if the connection failed.
     */
    public static Endpoint direct(InetAddress addr, int port,
                                  InetAddress localAddr, int localPort)
    throws IOException
    {
        return new DirectEndpoint(addr, port, localAddr, localPort);
    }

    /**
     * Contacts the called host through the given proxy, using the
     * given tunnelling method, and sets up a non-secure connection.
     * The default options for the method are used.
     *
     * @param   host        The name of the server to be called.
     * @param   port        The TCP port on which to contact the
     *                      called host.
     * @param   proxyHost   The name of the proxy to contact.
     * @param   proxyPort   The TCP port on which to contact the proxy.
     * @param   method      The tunneling method to use.
     *
     * @return  A connected endpoint.
     * @throws  EndpointException on a connection error (including proxy
     *          authorization failure).
     * @throws  IOException on a socket error.
     * @throws  UnknownHostException if the called host can't be found.
     */
    public static Endpoint tunnel(String host, int port,
                                  String proxyHost, int proxyPort,
                                  String method)
    throws EndpointException, IOException, UnknownHostException
    {
        return tunnel(host, port, proxyHost, proxyPort, method, null);
    }

    /**
     * Contacts the called host through the given proxy, using the
     * given tunnelling method, and sets up a non-secure connection.
     *
     * @param   host        The name of the server to be called.
     * @param   port        The TCP port on which to contact the
     *                      called host.
     * @param   proxyHost   The name of the proxy to contact.
     * @param   proxyPort   The TCP port on which to contact the proxy.
     * @param   method      The tunneling method to use.
     * @param   options the comma separated list of tunnelling options.
     *                  These are arbitrary name=value pairs, the meaning of
     *                  which depends on the tunneling method used. If null,
     *                  the default options set for the method are used.
     *
     * @return  A connected endpoint.
     * @throws  EndpointException on a connection error (including proxy
     *          authorization failure).
     * @throws  IOException on a socket error.
     * @throws  UnknownHostException if the called host can't be found.
     * @throws  IllegalArgumentException if the tunnel options are incorrectly formed.
     */
    public static Endpoint tunnel(String host, int port,
                                  String proxyHost, int proxyPort,
                                  String method, String options)
    throws EndpointException, IOException, UnknownHostException
    {
        EndpointTunnelImpl impl = getTunnelImpl(method);
        // An unknown method is reported as an exception rather than a null endpoint.
        if(impl == null)
            throw new EndpointException("Unknown tunnelling method '" +
                                        method + "'");

        HashMap opts = getOptions(method, options);
        // opts is null when no options were given and no default is set, and the implementation
        // receives that null.
        return impl.getInstance(host, port, proxyHost, proxyPort, opts);
    }

    /**
     * Determine whether the given method is available on this installation.
     *
     * @param   method  the name of the tunnelling method, as might be passed
     *          to the various line opening methods in the current class.
     *
     * @return  true if the given method should be expected to work, false
     *          otherwise.
     */
    public static boolean isTunnelMethodAvailable(String method)
    {
        return getTunnelImpl(method) != null;
    }

    /**
     * Get a tunnel implementation for the specified name.
     *
     * @param   method  the name of the method.
     * @return  the implementation. null if the method is not
     *          recognized.
     */
    private static EndpointTunnelImpl getTunnelImpl(String method)
    {
        // method must be non-empty, since an empty or null name throws here instead of yielding
        // null. Normalising means any capitalisation maps to one class, e.g. "hTTp" becomes "Http"
        // and loads com.dormelio.net.http.HttpTunnelImpl.
        method = method.substring(0, 1).toUpperCase() +
                 method.substring(1).toLowerCase();

        String className = "com.dormelio.net." + method.toLowerCase() +
                           "." + method + "TunnelImpl";

        EndpointTunnelImpl impl = null;
        try
        {
            // A tunnel method is available exactly when a class of that name exists, is an
            // EndpointTunnelImpl and has an accessible no-argument constructor. Any failure,
            // including a wrong type, yields null.
            Class cls = Class.forName(className);
            impl = (EndpointTunnelImpl) cls.newInstance();
        }
        catch(Exception ex)
        {
            // Ignore, will be caught by null return.
        }

        return impl;
    }

    /**
     * Get the options as a Map for the given method. If options is not null,
     * it is parsed and returned. Otherwise, the defaults are returned (or
     * null if there is no default set for the given method).
     *
     * @param   method  the tunneling method being used.
     * @param   options the parameter passed in to tunnel().
     * @return  the options, as a Map.
     * @throws  IllegalArgumentException if the tunnel options are incorrectly formed.
     */
    private static HashMap getOptions(String method, String options)
    {
        // Defaults are stored under the lower-cased method name, so this lookup ignores case. The
        // stored map itself is returned, or null when no default was set.
        if(options == null)
            return (HashMap) defaultOptions.get(method.toLowerCase());

        return parseOptions(options);
    }

    /**
     * States of the option parser. STATE_SEP, reached just after a value, is the only state in
     * which input may end.
     */
    static final private byte STATE_NAME   = 0x01;
    static final private byte STATE_EQUALS = 0x02;
    static final private byte STATE_VALUE  = 0x03;
    static final private byte STATE_SEP    = 0x04;

    /**
     * Parse the options string into name-value pairs.
     *
     * @param   options the options string.
     * @return  a Map of the options.
     * @throws  IllegalArgumentException if the tunnel options are incorrectly formed.
     */
    static HashMap parseOptions(String options)
    {
        // Delimiters are returned as tokens so the state machine can see them. The accepted form
        // is name=value[,name=value]..., e.g. "a=1,b=2" gives {a=1, b=2}.
        StringTokenizer parser = new StringTokenizer(options, ",=", true);
        HashMap map = new HashMap();
        String name = null;
        byte state = STATE_NAME;

        while(parser.hasMoreTokens())
        {
            String token = parser.nextToken();
            boolean isComma = token.equals(",");
            boolean isEquals = token.equals("=");
            boolean isDelim = isComma || isEquals;

            switch(state)
            {
                // Find the name token for an option pair.
                case STATE_NAME:
                    if(isDelim)
                        throw new IllegalArgumentException(options);
                    // Names are trimmed but values are not, so "a = 1" maps "a" to " 1".
                    name = token.trim();
                    state = STATE_EQUALS;
                    break;

                // Find and skip an equals sign.
                case STATE_EQUALS:
                    if(!isEquals)
                        throw new IllegalArgumentException(options);
                    state = STATE_VALUE;
                    break;

                // Find the token for the option value.
                case STATE_VALUE:
                    if(isDelim)
                        throw new IllegalArgumentException(options);
                    // A repeated name keeps its last value: "a=1,a=2" gives {a=2}.
                    map.put(name, token);
                    name = null;
                    state = STATE_SEP;
                    break;

                // Find and skip a comma sign, or finish if none left.
                case STATE_SEP:
                    if(!isComma)
                        throw new IllegalArgumentException(options);
                    state = STATE_NAME;
                    break;
            }
        }

        // Input is complete only after a value, so "", "a", "a=" and "a=1," all throw. "a=1=2"
        // throws earlier, at the second equals sign.
        if(state != STATE_SEP)
            throw new IllegalArgumentException(options);

        return map;
    }

    /**
     * Set the default options for a given tunnelling method.
     * The default options for a method are used when the method is
     * called with null as the options parameter.
     *
     * @param   method  the name of the tunnelling method, as might be passed
     *          to the various line opening methods in the current class.
     * @param   options the option list, in the same format as the options
     *          parameter of tunnel().
     * @throws  IllegalArgumentException if the tunnel options are incorrectly
     *          formed.
     */
    public static void setDefaultOptions(String method, String options)
    {
        // Parsing happens before storing, so malformed options throw and leave any earlier default
        // for the method in place.
        HashMap opts = parseOptions(options);
        defaultOptions.put(method.toLowerCase(), opts);
    }

    /**
     * Set a source for proxy authorization data.
     *
     * @param src   the data provider or null.
     */
    public static void setProxyAuthDataSource(ProxyAuthDataProvider src)
    {
        ProxyAuthDataStore.setProvider(src);
    }
}
