package com.dormelio.net;

/**
 * This class contains all the information required to authenticate
 * to a proxy server. It also is a wrapper for it all and ensures
 * that data provided by one password domain is not sent to another.
 */
public class ProxyAuthData
implements Cloneable
{
    private String scheme;
    private String realm;
    private String user;
    private String pass;

    /**
     * Construct a new instance. User and password data must be
     * provided in a later call.
     *
     * @param   aScheme the authorization scheme ("Basic").
     * @param   aRealm  the realm name.
     */
    public ProxyAuthData(String aScheme, String aRealm)
    {
        scheme = aScheme;
        realm  = aRealm;
        user   = null;
        pass   = null;
    }

    /**
     * Get the authorization scheme for this instance.
     *
     * @return  the scheme.
     */
    public String getScheme()
    {
        return scheme;
    }

    /**
     * Get the realm this instance uses.
     *
     * @return  the realm.
     */
    public String getRealm()
    {
        return realm;
    }

    /**
     * Get the user name for this instance.
     *
     * @return  the user name or null if not available.
     */
    public String getUser()
    {
        return user;
    }

    /**
     * Get the plaintext user password for this instance.
     *
     * @return  the password or null if not available.
     */
    public String getPass()
    {
        return pass;
    }

    /**
     * Modify the authorization data. There are no provisions for
     * encrypting of the password.
     *
     * @param   aUser   the user name.
     * @param   aPass   the password.
     */
    public void setAuthData(String aUser, String aPass)
    {
        this.user = aUser;
        this.pass = aPass;
    }

    /**
     * Create a string that can be used to store this object in
     * a hash table.
     *
     * @return  the key.
     */
    public String getKey()
    {
        // The key holds only scheme and realm, so credentials are stored per password domain. For
        // example, ("Basic", "proxy") gives "Basic,proxy".
        return scheme + "," + realm;
    }

    /**
     * Create a hash code for this instance. This will always return
     * the same code for a given object, and will return the same code
     * for objects that test equal.
     *
     * @return  an int.
     */
    public int hashCode()
    {
        // Scheme is left out, but equal objects still share realm, user and pass, so they get the
        // same code. realm must be non-null here.
        return realm.hashCode() ^ (user == null ? 0 : user.hashCode()) ^ (pass == null ? 0 : pass.hashCode());
    }

    /**
     * Determine if another object is semantically equal to this one.
     *
     * @param   o   the other object.
     *
     * @return  true if they are equal.
     */
    public boolean equals(Object o)
    {
        if(o instanceof ProxyAuthData)
        {
            ProxyAuthData other = (ProxyAuthData) o;
            // scheme and realm must be non-null.
            if(scheme.equals(other.scheme) && realm.equals(other.realm))
            {
                // Without a user, passwords are not compared. With a user, pass must be non-null.
                if(user == null)
                    return other.user == null;
                else
                    return user.equals(other.user) && pass.equals(other.pass);
            }
            else
                return false;
        }
        else
            return false;
    }

    /**
     * Returns a cloned copy of this object.
     *
     * @return  a copy.
     */
    public Object clone()
    {
        try
        {
            // The class implements Cloneable, so this never throws. The copy shares the immutable
            // String fields.
            return super.clone();
        }
        catch(CloneNotSupportedException ex)
        {
            return null;
        }
    }
}
