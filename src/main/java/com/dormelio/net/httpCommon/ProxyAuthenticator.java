package com.dormelio.net.httpCommon;

import com.dormelio.util.I18n;

import java.io.IOException;
import java.util.HashMap;

/**
 *	Process HTTP Authentication with a proxy for JINX.<P>
 *
 *	This class does most of the work necessary for doing authentication
 *	with a proxy over HTTP.  This includes recognizing invalid authentication,
 *	in which case no provision is made for modifying setting and doing
 *	automatic retries.<P>
 *
 *	A three step process is involved:<OL>
 *	<LI>A scheme is loaded.</LI>
 *	<LI>A request is authenticated if a scheme is loaded.</LI>
 *	<LI>A response is checked for failed authentication.</LI>
 *	</OL>
 *	Step 1 must be run once to have any effect, and it is expected to be
 *	accomplished using the respective methods of HttpHeaderParser.<BR>
 *	Step 2 is expected to be done before every request unless it is known
 *	that never needing authentication again.  It is done by modifying the
 *	request with information relevant to the authentication scheme.  If 
 *	no scheme is yet loaded this track is ignored.<BR>
 *	Step 3 can be used for additional tracking and provides the only way
 *	to find out that all the effort has been in vain.<P>
 *
 *	If additional schemes are needed they are implemented by writing a
 *	class which implements the interface ProxyAuthScheme.  The class is
 *	looked up by name in this package: the scheme name with its first
 *	letter upper case and the rest lower case, followed by
 *	"ProxyAuthScheme".  The getStrength() method must return an integer
 *	which represents how strong the scheme is.  This amount is used to
 *	override any weaker authentication scheme.<P>
 *
 *	@see	HttpHeaderParser
 */

public class ProxyAuthenticator implements AuthenticateHandler
{
	private I18n i18n = new I18n(this);

	/** Scheme that this authenticator is keeping track of. */
	private ProxyAuthScheme scheme = null;

	/**
	 *	Check a response from the proxy server.  On the first 407 response
	 *	the offered authentication schemes are parsed and the strongest
	 *	supported one is loaded.  Once a scheme is loaded the response is
	 *	passed on to it.
	 *	@param	resp	response from the proxy.
	 *	@return boolean	whether more a reason to retry (recv'd 407).
	 *	@throws IOException	if the authentication cannot be accomplished
	 *			with supported schemes.
	 */
	public boolean checkResponse(NetHttpResponse resp)
		throws IOException
	{
		// Only the first 407 triggers parsing of offered schemes; later 407s go to the loaded
		// scheme, which decides whether another retry makes sense.
		if ((scheme == null) && (resp.getCode() == 407))
		{
			// parseAuth calls scheme() for each offered scheme, leaving the strongest supported
			// one in place.
			HttpHeaderParser.parseAuth(resp,this);
			if (scheme == null)
			{
				// None of the offered schemes had a loadable class that accepted its arguments.
				throw new IOException(
						i18n.getString("ProxyAuthenticator.noSupportedScheme"));
			}
			// Tells the caller to resend the request, now with authentication added.
			return(true);
		}
		else
		{
			if (scheme != null)
			{
				return(scheme.checkResponse(resp));
			}
			else
			{
				return(false);
			}
		}
	}
	
	/**
	 *	Authenticate an HTTP request after receiving a 407 response.
	 *	This method is called after parsing HTTP auth response, to add the
	 *	appropriate headers to an HTTP request.
	 *	@param	req				request in a position to be modified.
	 *	@exception IOException	if unable to do the needful for building headers.
	 */
	public void authenticate(NetHttpRequest req) throws IOException
	{
		// Does nothing until a 407 has loaded a scheme, so it can be called before every request,
		// including the first.
		if (scheme != null)
		{
			scheme.authenticate(req);
		}
	}

	/**
	 *	Determine if the connection needs to be closed.
	 *	Checks with an AuthScheme if we know whether there is a need to
	 *	disconnect after an await response.
	 *	@return		boolean		whether we need to disconnect.
	 */
	public boolean disconnectRequired()
	{
		if (scheme != null)
		{
			return(scheme.disconnectRequired());
		}
		else
		{
			return(false);
		}
	}

	/**
	 *	Callback for HttpHeaderParser.parseAuth.
	 *	This callback is typically handled in one of three ways:<OL>
	 *	<LI>If the scheme is identified and supported then the generic
	 *	scheme found is replaced with the supported scheme measured
	 *	to be the strongest so far, destroying the weaker scheme and
	 *	its arguments.</LI>
	 *	<LI>If the scheme is identified but not supported then the new
	 *	scheme is ignored.</LI>
	 *	<LI>If the scheme is not identified, nothing is done with the
	 *	new scheme.</LI>
	 *	</OL>
	 *	@param	sname	name of the scheme from the proxy server response.
	 *				Its case is normalized before the matching class is
	 *				looked up.
	 *	@param	args	map containing the arguments pulled from the proxy
	 *				server headers defining the scheme.  The keys
	 *				in the map are the argument names and the values
	 *				are their respective argument values.
	 *	@return boolean	Don't need any more schemes, always true.
	 */
	public boolean scheme(String sname, HashMap args)
	{
		// Scheme classes are looked up in this class's package; e.g. "BASIC" becomes
		// "com.dormelio.net.httpCommon.BasicProxyAuthScheme".
		String path = this.getClass().getName();
		int lastDot = path.lastIndexOf(".");
		ProxyAuthScheme check = null;

		// create the new scheme
		path = path.substring(0,lastDot);
		// sname must have at least one character, since substring(0,1) throws otherwise.
		sname = sname.substring(0,1).toUpperCase()+
				sname.substring(1).toLowerCase();
		path = path + "." + sname + "ProxyAuthScheme";
		Class cls;
		try
		{
			cls = Class.forName(path);
		}
		catch (ClassNotFoundException ex)
		{
			// Unknown schemes are ignored; true is returned on every path.
			return(true);
		}
		Object inst;
		try
		{
			// The scheme class needs a public no-argument constructor; any failure to create it
			// drops that scheme.
			inst = cls.newInstance();
		}
		catch (Exception ex)
		{
			return(true);
		}
		try
		{
			check = (ProxyAuthScheme) inst;
		}
		catch (ClassCastException ex)
		{
			return(true);
		}
		// set the new scheme up
		if (! check.setArgs(args))
		{
			return(true);
		}
		// use the new scheme
		if (scheme == null)					// add the first scheme
		{
			scheme = check;
		}
		else								// add a stronger scheme
		{
			// Strictly greater, so on equal strength the scheme offered first stays.
			if (check.getStrength() > scheme.getStrength())
			{
				scheme = check;
			}
		}
		return(true);
	}
}
