package com.dormelio.net.httpCommon;

import com.dormelio.net.NetDebug;
import com.dormelio.util.Debug;
import com.dormelio.util.I18n;

import java.io.IOException;
import java.util.HashMap;
import java.util.StringTokenizer;

/**
 * Tokenizing parsers for Proxy-Authenticate challenges and for plain key=value lists such as
 * Proxy-Authentication-Info.
 */
public class HttpHeaderParser
{

  /** Non-token characters in proxy authentication headers. */
  private static final String AUTH_DELIMS = " \t,=\"\\";

  /**
   * States shared by both parsers. parseArgList uses only PARAM_NAME, EQUALS, PARAM_VALUE and
   * NEXT_PARAM.
   */
  private static final byte ST_SCHEME      = 1;
  private static final byte ST_PARAM_NAME  = 2;
  private static final byte ST_EQUALS      = 3;
  private static final byte ST_PARAM_VALUE = 4;
  private static final byte ST_NEXT_PARAM  = 5;
  private static final byte ST_AMBIG_NAME  = 6;
  private static final byte ST_AMBIG_SEP   = 7;
  private static final byte ST_COMMA       = 8;

  private static I18n i18n = new I18n(HttpHeaderParser.class);

  /**
   * All static methods.
   */
  private HttpHeaderParser()
  {
  }

  
  /**
   * Parse the <tt>Proxy-Authenticate</tt> headers for a {@link NetHttpResponse},
   * determine the possible authentication schemes the server is requesting,
   * and notify the {@link AuthenticateHandler} interface provided to the method
   * for each scheme received.
   *
   * @param   resp              The response to check for authentication
   *                            schemes (and parameters).
   * @param   handler           The {@link AuthenticateHandler} implementation
   *                            that needs the schemes and parameters.
   *                           
   * @throws  IOException       If the headers are not parsable due to some
   *                            format error.
   */
  public static void parseAuth(NetHttpResponse resp,
                               AuthenticateHandler handler)
    throws IOException
  {
    // get the proxy authentication header
    String auth = resp.getHeader("Proxy-Authenticate");
    // Without the header there is nothing to parse, so a 407 lacking it is reported as an
    // IOException.
    if (auth==null) {
      throw new IOException(i18n.getString("ProxyAuthenticateParser.noAuthHeader",resp.toString()));
    }

    if (NetDebug.HTTP_AUTH_PARSE.show()) {
      Debug.message(HttpHeaderParser.class,
                    "parseAuth",
                    new StringBuffer().append("parsing '").append(auth).append("'").
                                       toString());
    }

    // tokenize the header
    StringTokenizer parser = new StringTokenizer(auth,AUTH_DELIMS,true);
    byte state = ST_SCHEME;
    boolean isDelimiter = false;
    // One exception instance is built up front and thrown from every format-error branch.
    IOException ex = new IOException("Authorization parse error");

    // holds incoming tokens until we know what to do with them
    String scheme        = null;
    String argName       = null;
    String argValue      = null;
    String ambiguous     = null;
    HashMap args         = null;

    // other random state
    boolean escaped = false;
    boolean quoted  = false;

    // step through the tokens
    while (parser.hasMoreTokens()) {
      String token = parser.nextToken();
      if (NetDebug.HTTP_AUTH_PARSE.show()) {
        Debug.message(HttpHeaderParser.class,
                      "parseAuth",
                      new StringBuffer().append("token='").append(token).
                                         append("', state=").append(state).
                                         toString());
      }
      // Delimiters come back as one-character tokens, so each space, tab, comma, equals, quote or
      // backslash arrives alone. A non-delimiter token contains none of them.
      isDelimiter = AUTH_DELIMS.indexOf(token)>=0;

      switch (state) {

        /* scheme names are non-white space tokens */
        case ST_SCHEME :
          if (isDelimiter) {
            if (token.equals(" ") || token.equals("\t")) {
              continue;
            }
            else {
              throw ex;
            }
          }
          // Scheme names are lower-cased before delivery, so handlers must compare against
          // lower-case names. Each scheme gets a fresh parameter map.
          scheme = token.toLowerCase();
          args = new HashMap();
          state = ST_PARAM_NAME;
          break;

        /* parameter names are non-white space tokens (parameters to the
         * left of the '=' sign).  A comma ',' token means that the we
         * hit the end of the scheme name and now have the next one.
         */
        case ST_PARAM_NAME :
        {
          if (isDelimiter) {
            // A comma right after a scheme name ends a scheme with no parameters. A false return
            // from handler.scheme stops parsing at once.
            if (token.equals(",")) {
              // the scheme is done, hand it off and loop
              if (!handler.scheme(scheme,args)) {
                return; // we're done
              }

              state = ST_SCHEME;
            }
            else if (token.equals(" ") || token.equals("\t")) {
              /* skip white space to the next scheme */
              continue;
            }
            else {
              throw ex;
            }
            
            break;
          }
          else {
            // The name is kept as written. It is lower-cased only when stored with a value, and
            // stored unchanged when it turns out to be a lone token under the "" key.
            argName = token;
            state = ST_EQUALS;
          }
          break;
        }

        /* The parameter sign between the parameter name and it's value.
         * This is a single '=' token directly after the name; a ',' here
         * means the name was a lone token for the scheme.
         */
        case ST_EQUALS :
        {
          // is this the equals?
          if (token.equals("=")) {
            // Starting from "" means a value with nothing between its quotes, as in realm="", is
            // stored as an empty string.
            argValue = "";
            state = ST_PARAM_VALUE;
          }
          else if (token.equals(",")) {
            // there was no value for this parameter,
            // store the lone token under the empty key and deliver the scheme
            args.put("",argName);
            if (!handler.scheme(scheme,args)) {
              return; // we're done
            }

            state = ST_SCHEME;
          }
          else {
            throw ex;
          }
          
          break;
        }

        /* The parameter value immediately following the parameter
         * name token and the '=' token.  This value can be either a
         * single token, or a sequence of tokens between a pair of
         * quotes '"' tokens.
         */
        case ST_PARAM_VALUE :
          // Inside quotes, the token after a backslash is taken literally, so \" adds a quote
          // without closing the value.
          if (escaped) {
            argValue = argValue + token;
            escaped = false;
          }
          else if (quoted) {
            if (token.equals("\"")) {
              quoted = false;
              state = ST_NEXT_PARAM;
            }
            else if (token.equals("\\")) {
              escaped = true;
            }
            else {
              // Inside quotes, delimiters are part of the value, so "a, b" is kept as a, b.
              argValue = argValue + token;
            }
          }
          else if (token.equals("\"")) {
            quoted = true;
          }
          else if (token.equals("=")) {
            // A second '=' here can only end a lone token for a scheme with no parameters yet.
            // "Negotiate abc==" delivers the map {"" -> "abc=="}.
            if (args.isEmpty()) {
              // a lone token ending in "==" is kept whole
              argName = argName + "==";
              args.put("",argName);
              if (!handler.scheme(scheme,args)) {
                return; // we're done
              }

              state = ST_COMMA;
            }
            else {
              throw ex;
            }
          }
          else if (token.equals(",")) {
            // "X abc=, Y" delivers X with {"" -> "abc="}, and then parsing continues with scheme
            // Y.
            if (args.isEmpty()) {
              /* a lone token ending in "=" is kept whole */
              argName = argName + "=";
              args.put("",argName);
              if (!handler.scheme(scheme,args)) {
                return; // we're done
              }

              state = ST_SCHEME;
            }
            else {
              throw ex;
            }
          }
          else if (isDelimiter) {
            throw ex;
          }
          else {
            // An unquoted value is a single token, so the next token must be a comma or the end of
            // the header.
            argValue = token;
            state = ST_NEXT_PARAM;
          }
          
          break;

        /* The value parameter has been read and is ready to be stored
         * in the HashMap of parameters.  A next parameter sign, ',',
         * must follow.  The next token will be the name of another
         * parameter for the same scheme.
         */
        case ST_NEXT_PARAM :
        {
          // Keys are lower-cased, and a repeated parameter name keeps the later value.
          args.put(argName.toLowerCase(),argValue);

          // reset state for next parameter
          argName = null;
          argValue = null;

          if (!token.equals(",")) {
            throw ex;
          }

          // After a comma the next token may be another parameter of this scheme or a new scheme
          // name. Only the separator after it decides which.
          state = ST_AMBIG_NAME;
          break;
        }

        /* When the scheme parameter name tokens and the new scheme
         * name tokens are ambiguous (i.e., we can't tell which right
         * now) because both consist of single, non-white space tokens.
         */
        case ST_AMBIG_NAME :
          if (!isDelimiter) {
            ambiguous = token;
            state = ST_AMBIG_SEP;
          }
          else if (token.equals(" ") || token.equals("\t")) {
            /* skip white space until we get a token */
            continue;
          }
          else {
            throw ex;
          }
          
          break;

        /* Encountered a separator after an ambiguous token.  It can be
         * one of '=', ',', or white space.  An '=' means the ambiguous
         * token was a parameter name.  A ',' or white space means that
         * it was the name of a new scheme.
         */
        case ST_AMBIG_SEP :
          // An '=' means the token was a parameter name, such as nonce in realm="x", nonce="y".
          if (token.equals("=")) {
            argName = ambiguous;
            argValue = "";
            ambiguous = null;
            state = ST_PARAM_VALUE;
            break;
          }
          else if (!(token.equals(" ") || token.equals("\t"))) {
            if (token.equals(",")) {
              // deliver the scheme and start a new one
              if (!handler.scheme(scheme,args)) {
                return; // we're done
              }
              else {
                scheme = ambiguous.toLowerCase();
                ambiguous = null;
                args = new HashMap();
                if (!handler.scheme(scheme,args)) {
                  return; // we're done
                }
              }

              state = ST_SCHEME;
              break;
            }
            else {
              throw ex;
            }
          }

          // if we're here, then we're at a white space
          // store the scheme and start the next one
          if (!handler.scheme(scheme,args)) {
            return; // we're done
          }
          else {
            scheme = ambiguous.toLowerCase();
            ambiguous = null;
            args = new HashMap();
          }

          // Whitespace after the token made it a new scheme whose parameters follow, such as Basic
          // in Digest realm="x", Basic realm="y".
          state = ST_PARAM_NAME;
          break;

        /* Handles the comma expected after a lone token ending in "=="
         * was delivered from ST_PARAM_VALUE; then continue with the
         * next scheme.
         */
        case ST_COMMA :
          // Only a comma may follow a lone token ending in "==".
          if (token.equals(",")) {
            state = ST_SCHEME;
            break;
          }
          else {
            throw ex;
          }
      }
    }

    // After the last token the current scheme has not yet been delivered. Each case stores what is
    // pending for the single call at the end. Cases that return have already delivered it.
    switch (state) {
      case ST_PARAM_NAME :
        /* deliver on a dangling scheme */
        break;

      case ST_COMMA :
        // the scheme went out with its lone "==" token
        return;

      case ST_EQUALS :
        // this is a lone token without any value
        args.put("",argName);
        break;

      case ST_PARAM_VALUE :
        // the parameter had no value
        if (args.isEmpty()) {
          args.put("",argName + "=");
          break;
        }
        // Ending mid-value is accepted only as a lone "name=" token for a scheme that has no
        // parameters yet.
        throw ex;

      case ST_NEXT_PARAM :
        // the last key-value pair (non-schemename)
        args.put(argName.toLowerCase(),argValue);
        break;

      case ST_AMBIG_SEP :
        // the ambiguous token was the name of a last scheme
        if (!handler.scheme(scheme,args)) {
          return; // we're done
        }
        scheme = ambiguous.toLowerCase();
        args = new HashMap();
        break;

      // Reached in ST_SCHEME or ST_AMBIG_NAME, so an empty or blank header, or one ending in a
      // comma, is rejected.
      default :
        throw ex;
    }

    // The return value is ignored because no scheme follows.
    handler.scheme(scheme,args);
  }
  
  
  /**
   * Takes a standard HTTP header argument list of the form
   * <tt>key=value[, key=value[,...]]</tt>, and returns a 
   * map of those key value pairs.  Keys in the resulting map
   * are guaranteed to be lower case.
   *
   * @param   arglist       The HTTP header argument list.
   *
   * @return  The {@link HashMap} of key/value pairs from the argument list.
   *
   * @throws  IOException   If the argument list is not parsable due
   *                        to a format error.
   */
  public static HashMap parseArgList(String arglist)
    throws IOException
  {
    // Same tokenizing as parseAuth but with no scheme names. Names are lower-cased as they are
    // read.
    StringTokenizer parser = new StringTokenizer(arglist,AUTH_DELIMS,true);

    HashMap args = new HashMap();
    byte state = ST_PARAM_NAME; // start with a parameter
    boolean isDelimiter = false;
    // current parameter key and value
    String argName = null;
    String argValue = null;
    // flags for parsing the tokens
    boolean escaped = false;
    boolean quoted  = false;

    // exception for when things go wrong
    IOException ex = new IOException("Header parse error");

    // step through the tokens
    while (parser.hasMoreTokens()) {
      String token = parser.nextToken();
      isDelimiter = AUTH_DELIMS.indexOf(token)>=0;

      switch (state) {
        /* parameter names are non-white space tokens (parameters to the
         * left of the '=' sign).  Leading white space is skipped.
         */
        case ST_PARAM_NAME :
        {
          // Unlike parseAuth, a comma where a name is expected is an error, so ", ," fails.
          if (isDelimiter) {
            if (token.equals(" ") || token.equals("\t")) {
              /* skip white space */
              continue;
            }
            else {
              throw ex;
            }
          }
          else {
            argName = token.toLowerCase();
            state = ST_EQUALS;
          }
          break;
        }

        /* The parameter sign between the parameter name and it's value.
         * This is a single '=' token directly after the name.
         */
        case ST_EQUALS :
        {
          // is this the equals?
          if (token.equals("=")) {
            argValue = "";
            state = ST_PARAM_VALUE;
          }
          else {
            throw ex;
          }
          
          break;
        }

        /* The parameter value immediately following the parameter
         * name token and the '=' token.  This value can be either a
         * single token, or a sequence of tokens between a pair of
         * quotes '"' tokens.
         */
        case ST_PARAM_VALUE :
          if (escaped) {
            argValue = argValue + token;
            escaped = false;
          }
          else if (quoted) {
            if (token.equals("\"")) {
              quoted = false;
              state = ST_NEXT_PARAM;
            }
            else if (token.equals("\\")) {
              escaped = true;
            }
            else {
              argValue = argValue + token;
            }
          }
          else if (token.equals("\"")) {
            quoted = true;
          }
          else if (isDelimiter) {
            throw ex;
          }
          else {
            argValue = token;
            state = ST_NEXT_PARAM;
          }
          
          break;

        /* The value parameter has been read and is ready to be stored
         * in the HashMap of parameters.  A next parameter sign, ',',
         * must follow.  The next token will be the name of another
         * parameter.
         */
        case ST_NEXT_PARAM :
        {
          args.put(argName,argValue);

          // reset state for next parameter
          argName = null;
          argValue = null;

          if (!token.equals(",")) {
            throw ex;
          }

          state = ST_PARAM_NAME;
          break;
        }
      }
    }

    // The input must end right after a value. An empty string, a trailing comma, or an
    // unterminated quote throws.
    if (state!=ST_NEXT_PARAM)
      throw ex;
    
    return args;
  }
}
