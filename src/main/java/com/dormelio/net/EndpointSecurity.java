package com.dormelio.net;

import com.dormelio.util.Debug;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.PushbackInputStream;
import java.net.InetAddress;
import java.net.Socket;
import java.util.LinkedList;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import java.security.cert.X509Certificate;

/**
 * This class provides methods to get secure versions of endpoints.
 * It uses the common Java SSL extension commands.
 */
public class EndpointSecurity extends AbstractEndpointSecurity
{
    /**
     * A protected constructor so the class can't be instantiated.
     */
    protected EndpointSecurity()
    {
    }

    /**
     * Determine whether the given connection is secure.
     *
     * @param   ep  the endpoing to examine.
     * @return  true if secure, false if not.
     */
    public static boolean isSecure(Endpoint ep)
    {
        if(!(ep instanceof ProxyEndpoint))
            return false;

        Socket s = ((ProxyEndpoint) ep).getRealSocket();
        try
        {
            // If setup() fails, the endpoint is reported as not secure rather than the error being
            // thrown.
            setup();
            return s instanceof SSLSocket;
        }
        catch(Throwable t)
        {
            return false;
        }
    }

    /**
     * Determine the cipher suite used by an endpoint.
     *
     * @param   ep  the endpoint to check.
     * @return  the cipher suite name, or null.
     */
    public static String getCipher(Endpoint ep)
    {
        Socket socket = null;
        SSLSocket sSocket = null;
        SSLSession session = null;

        if(!(ep instanceof ProxyEndpoint))
            return null;

        socket = ((ProxyEndpoint) ep).getRealSocket();
        try
        {
            // A non-SSL socket fails this cast and ends in the catch, so plain connections yield
            // null.
            sSocket = (SSLSocket) socket;
            setup();
            session = sSocket.getSession();
            return session.getCipherSuite();
        }
        catch(Throwable t)
        {
            return null;
        }
    }

    /**
     * Determine whether the endpoint is attempting a secure connection.
     *
     * @param   ep  the endpoing to examine.
     * @return  true if the client is attempting SSL, false if not.
     * @throws  IOException on a socket error.
     */
    public static boolean isSecureCaller(Endpoint ep)
    throws IOException
    {
        // Each check pushes back what it read, so the V3 check sees the same leading bytes as the
        // V2 check.
        if(isSecureCaller(ep, V2HANDSHAKE))
            return true;

        return isSecureCaller(ep, V3HANDSHAKE);
    }

    /**
     * Determine whether the endpoing is using the given handshake.
     *
     * @param   ep  the endpoint to examine.
     * @param   handshake   the handshake bytes to check for.
     * @return  true if the endpoint is using the given handshake.
     * @throws  IOException on a socket error.
     */
    private static boolean isSecureCaller(Endpoint ep, int[] handshake)
    throws IOException
    {
        byte[]   hdr = new byte[handshake.length];
        int      len = 0;
        int      timeout =  ep.getSoTimeout();
        // The input stream must be a PushbackInputStream. The cast is outside the try, so any
        // other stream type throws ClassCastException to the caller.
        PushbackInputStream in = (PushbackInputStream) ep.getInputStream();

        try
        {
            // A short timeout keeps the check from waiting indefinitely on a client that sends
            // nothing first. A timeout is caught below and read as "not SSL".
            ep.setSoTimeout(2000);

            while(len < hdr.length)
            {
                int c = in.read();
                int h = handshake[len];

                // End of stream before the full header means the caller is not using SSL.
                if(c < 0)
                    return false;
                hdr[len++] = (byte) c;

                // Reading stops at the first mismatching byte, and only the bytes read so far are
                // pushed back.
                if(!checkSignature(c, h))
                    return false;
            }

            // All tests passed if we get here.
            return true;
        }

        catch(Throwable t)
        {
            return false;
        }

        finally
        {
            // Pushing back restores the stream for the next check or protocol handler. The
            // pushback buffer must have room for handshake.length bytes, or unread throws from
            // here. The original timeout is restored even when the check fails.
            if(len > 0)
                in.unread(hdr, 0, len);

            ep.setSoTimeout(timeout);
        }
    }

    /**
     * Secure a connection. This method excepts authentication to be in
     * place, so it just does the SSL negotiation. The returned endpoint
     * is still connected to the monitoring services.
     *
     * @param   orig        the endpoing to secure.
     * @param   keystore    the file containing the private keys and
     *                      corresponding server certificate(s).
     * @param   keypass     the passphrase used to access the private keys.
     * @param   truststore  the file containing the server's set of
     *                      trusted certificates.
     * @param   trustpass   the passphrase used to access the server's
     *                      set of trusted certificates.
     * @param   authClient  true to require client authorization.
     *
     * @return  a secure endpoint.
     * @throws  IOException if the secure connection fails.
     * @throws  FileNotFoundException if the keystore or truststore file
     *          doesn't exist.
     * @throws  EndpointSecurityException if the secure connection fails.
     */
    public static Endpoint secureServer(Endpoint orig,
                                        File keystore, char[] keypass,
                                        File truststore, char[] trustpass,
                                        boolean authClient)
    throws IOException, FileNotFoundException, EndpointSecurityException
    {
        // The server side has no called name or port, so null and 0 are passed.
        return secure( orig, keystore, keypass, truststore, trustpass, null, 0, false, authClient);
    }

    /**
     * Secure a connection. This method excepts authentication to be in
     * place, so it just does the SSL negotiation. The returned endpoint
     * is still connected to the monitoring services.
     *
     * @param   orig        the endpoing to secure.
     * @param   calledName  the name of the endpoint to contact.
     * @param   calledPort  the port on the calledName with which to contact.
     *
     * @return  a secure endpoint.
     * @throws  EndpointSecurityException if the secure connection fails.
     * @throws  IOException if the secure connection fails.
     */
    public static Endpoint secureClient(Endpoint orig, String calledName, int calledPort)
        throws EndpointSecurityException, IOException
    {
        // Uses the default factory in client mode, without client authentication.
        return secure(orig, calledName, calledPort, true, false);
    }

    /**
     * Secure a connection. This method excepts authentication to be in
     * place, so it just does the SSL negotiation. The returned endpoint
     * is still connected to the monitoring services.
     *
     * @param   orig        the endpoing to secure.
     * @param   keystore    the file containing the private keys and
     *                      corresponding server certificate(s).
     * @param   keypass     the passphrase used to access the private keys.
     * @param   truststore  the file containing the server's set of
     *                      trusted certificates.
     * @param   trustpass   the passphrase used to access the server's
     *                      set of trusted certificates.
     * @param   calledName  the name of the endpoint to contact.
     * @param   calledPort  the port on the calledName with which to contact.
     *
     * @return  a secure endpoint.
     * @throws  IOException if the secure connection fails.
     * @throws  FileNotFoundException if the keystore or truststore file
     *          doesn't exist.
     * @throws  EndpointSecurityException if the secure connection fails.
     */
    public static Endpoint secureClient(Endpoint orig,
                                        File keystore, char[] keypass,
                                        File truststore, char[] trustpass,
                                        String calledName, int calledPort)
    throws IOException, FileNotFoundException, EndpointSecurityException
    {
        return secure( orig, keystore, keypass, truststore, trustpass, calledName, calledPort, true, false);
    }

    /**
     * Secure a connection using the default SSLSocketFactory. This method
     * excepts authentication to be in place, so it just does the SSL
     * negotiation. The returned endpoint is still connected to the
     * monitoring services.
     *
     * @param   orig            the endpoing to secure.
     * @param   calledName      the name of the endpoint to contact.
     * @param   calledPort      the port on the calledName with which to contact.
     * @param   isClient        true if this is the "client" side of the
     *                          connection, false if this is the server
     *                          side.
     * @param   authClient      true if the orig is a server and we require
     *                          authorization of the client.
     *
     * @return  a secure endpoint.
     * @throws  IOException if the secure connection fails.
     * @throws  EndpointSecurityException if the secure connection fails.
     */
    public static Endpoint secure(Endpoint orig, String calledName,
                                  int calledPort, boolean isClient,
                                  boolean authClient)
    throws IOException, EndpointSecurityException
    {
        setup();
        return doSecure(orig, dftFactory, calledName,
                        calledPort, isClient, authClient);
    }

    /**
     * Secure a connection with a special factory. This method excepts
     * authentication to be in place, so it just does the SSL negotiation.
     * The returned endpoint is still connected to the monitoring services.
     *
     * @param   orig            the endpoing to secure.
     * @param   keystore        the file containing the private keys and
     *                          corresponding server certificate(s).
     * @param   keypass         the passphrase used to access the private keys.
     * @param   truststore      the file containing the server's set of
     *                          trusted certificates.
     * @param   trustpass       the passphrase used to access the server's
     *                          set of trusted certificates.
     * @param   calledName      the name of the endpoint to contact.
     * @param   calledPort      the port on the calledName with which to contact.
     * @param   isClient        true if this is the "client" side of the
     *                          connection, false if this is the server
     *                          side.
     * @param   authClient      true if the orig is a server and we require
     *                          authorization of the client.
     *
     * @return  a secure endpoint.
     * @throws  IOException if the secure connection fails.
     * @throws  FileNotFoundException if the keystore or truststore file
     *          doesn't exist.
     * @throws  EndpointSecurityException if the secure connection fails.
     */
    public static Endpoint secure(Endpoint orig,
                                  File keystore, char[] keypass,
                                  File truststore, char[] trustpass,
                                  String calledName, int calledPort,
                                  boolean isClient, boolean authClient)
    throws IOException, FileNotFoundException, EndpointSecurityException
    {
        setup();
        SSLSocketFactory factory = getFactory(keystore, keypass,
                                              truststore, trustpass);
        return doSecure( orig, factory, calledName, calledPort, isClient, authClient);
    }

    /**
     * Verify that the destination of a connection is who we think it is.
     * If the endpoint is not an SSL connection, no exception will be
     * thrown.
     *
     * @param   ep      the endpoint to verify.
     * @param   host    the name of the host we're trying to talk to.
     * @param   query   The SSL target query to use for specific target certificate verification - optional (can be NULL)
     *
     * @throws  EndpointSecurityException if there's a problem getting the
     *          certificate from the endpoint or the name on the certificate
     *          does not match <code>host</code>.
     */
    public static void verifyDestination(Endpoint ep, String host,
                                         SSLTargetQuery query)
    throws EndpointSecurityException
    {
        if(!(ep instanceof ProxyEndpoint))
            return;

        Socket s = ((ProxyEndpoint) ep).getRealSocket();
        // Non-proxy or plain connections return without any certificate check.
        if(!(s instanceof SSLSocket))
            return;

        SSLSocket sSocket = null;
        SSLSession session = null;
        X509Certificate[] certChain = null;
        InetAddress sockAddr = null;

        try
        {
            sSocket = (SSLSocket) s;
            // getSession completes the handshake if it has not yet run. Any failure while fetching
            // the session or certificates becomes EndpointSecurityException.
            session = sSocket.getSession();
            certChain = (X509Certificate[]) session.getPeerCertificates();
            sockAddr = s.getInetAddress();

            if(NetDebug.SSL.show())
            {
                String cipher = session.getCipherSuite();
                Debug.message( EndpointSecurity.class,
                               "verifyDestination",
                               "Session encrypted using " + cipher);
            }
        }

        catch(Exception io)
        {
            throw new EndpointSecurityException(
                    "Unable to verify target of SSL connections.");
        }

        verifyDestination(sockAddr, certChain, host, query);
    }

    /**
     * Do the actual work of securing the connection. This method excepts
     * authentication to be in place, so it just does the SSL negotiation.
     * The returned endpoint is still connected to the monitoring services.
     *
     * @param   orig            the endpoint to secure.
     * @param   factory         the factory to secure with.
     * @param   calledName      the name of endpoint to contact.
     * @param   calledPort      the port on the calledName with which to contact.
     * @param   isClient        true if this is the "client" side of the
     *                          connection, false if this is the server
     *                          side.
     * @param   authClient      true if the orig is a server and we require
     *                          authorization of the client.
     * @return  a secure endpoint.
     * @throws  IOException if the secure connection fails.
     * @throws  EndpointSecurityException if the secure connection fails.
     */
    private static Endpoint doSecure(Endpoint orig,
                                     SSLSocketFactory factory,
                                     String calledName, int calledPort,
                                     boolean isClient, boolean authClient)
    throws IOException, EndpointSecurityException
    {
        Socket sOrig = orig.getSocket();
        SSLSocket sSecure = null;
        ProxyEndpoint secure = null;

        try
        {
            // The SSL socket is layered over the existing connection, so any proxy tunnel stays in
            // place. With autoClose true, closing the SSL socket also closes the original one.
            sSecure = (SSLSocket) factory.createSocket(sOrig, calledName,
                                                        calledPort, true);
            // Cipher suites and client mode must be set before startHandshake, because the
            // handshake negotiates with them.
            setCiphers(sSecure);
            sSecure.setUseClientMode(isClient);

            // Client authentication applies only on the server side.
            if(!isClient)
              sSecure.setNeedClientAuth(authClient);

            // An explicit handshake makes failures surface here rather than at the first read or
            // write.
            sSecure.startHandshake();
        }

        catch(Throwable t)
        {
            // IOExceptions propagate unchanged. Anything else is logged and wrapped in
            // EndpointSecurityException.
            if(t instanceof IOException)
                throw (IOException) t;

            Debug.exception( EndpointSecurity.class,
                             "doSecure", t, true);

            throw new EndpointSecurityException( i18n.getString( "EndpointSecurity.secureFailed", t.toString()));
        }

        // The new endpoint keeps the proxy address, proxy port and duplex mode of the original.
        secure = new ProxyEndpoint(sSecure);
        secure.setProxy(orig.getProxyAddress(), orig.getProxyPort());
        secure.setFullDuplex(orig.isFullDuplex());
        return (secure);
    }

    /**
     * Set the allowed cipher suites. By default, we just use whatever
     * the VM gives us. However, it's possible to override that behavior
     * using this system property:
     * <pre>
     * com.dormelio.net.SSLCipherSuites
     * </pre>
     * You can set it to the desired cipher keys, comma-seperated.
     *
     * @param   s   the socket, already setup.
     * @throws  IOException if the given cipher suites are not available.
     */
    private static void setCiphers(SSLSocket s)
    throws IOException
    {
        String suites = System.getProperty("com.dormelio.net.SSLCipherSuites");
        // When the property is unset, the suites chosen by the VM are left untouched.
        if(suites == null)
            return;

        // Names are used as written, so "A, B" passes " B" with its leading space.
        StringTokenizer parser = new StringTokenizer(suites, ",");
        LinkedList list = new LinkedList();

        while(parser.hasMoreTokens())
        {
          String token = parser.nextToken();
          list.add(token);
        }

        String[] ciphers = new String[list.size()];
        ciphers = (String[]) list.toArray(ciphers);

        try
        {
            // An unsupported name makes setEnabledCipherSuites throw IllegalArgumentException,
            // which is reported as an IOException naming the property value.
            s.setEnabledCipherSuites(ciphers);
        }
        catch(Throwable t)
        {
            if(t instanceof IOException)
              throw (IOException) t;

            throw new IOException( i18n.getString( "EndpointSecurity.cantSetUserCiphers", suites));
        }
    }
}
