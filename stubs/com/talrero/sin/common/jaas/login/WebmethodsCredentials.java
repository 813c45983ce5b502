// Stand-in for the maker's security infrastructure (JAAS credentials handed to login modules).
package com.talrero.sin.common.jaas.login;

import java.security.cert.X509Certificate;
import java.util.Map;

/**
 * The credentials a client presented: a name and password, a certificate chain or a SAML assertion.
 */
public class WebmethodsCredentials {

    private String userName;
    private char[] password;
    private X509Certificate[] x509CertChain;
    private Object samlAssertion;

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public char[] getPassword() {
        return password;
    }

    public void setPassword(char[] password) {
        this.password = password;
    }

    public X509Certificate[] getX509CertChain() {
        return x509CertChain;
    }

    public void setX509CertChain(X509Certificate[] chain) {
        this.x509CertChain = chain;
    }

    public Object getSamlAssertion() {
        return samlAssertion;
    }

    public void setSamlAssertion(Object samlAssertion) {
        this.samlAssertion = samlAssertion;
    }

    /** Request header fields of the transport, if it has any. */
    public Map getHeaderFields() {
        return null;
    }
}
