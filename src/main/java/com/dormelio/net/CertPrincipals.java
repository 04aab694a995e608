package com.dormelio.net;

import java.security.Principal;

/**
 * A trivial bean class to associate the two principals involved with
 * an X509 cert.
 */
public class CertPrincipals
{
    public Principal           subject;
    public Principal           issuer;


    public CertPrincipals(Principal s, Principal i)
    {
        subject = s;
        issuer  = i;
    }

    /**
     * Both principals must be non-null, because equals and hashCode dereference them.
     */
    public boolean equals(Object o)
    {
        if (!(o instanceof CertPrincipals))
        {
            return false;
        }

        CertPrincipals           other = (CertPrincipals)o;

        return subject.equals(other.subject) && issuer.equals(other.issuer);
    }

    public int hashCode()
    {
        return subject.hashCode() ^ issuer.hashCode();
    }
}
