/*
 * Wraps a certificate chain as an authentication token whose type is "X509".
 */
package com.wm.app.b2b.server.auth;

import com.wm.security.auth.Token;

import java.security.cert.X509Certificate;

/**
 * A client certificate chain presented for authentication, leaf first.
 */
@Deprecated
public class X509Token implements Token {

    protected X509Certificate[] chain;

    public X509Token(X509Certificate[] chain) {
        this.chain = chain;
    }

    public X509Certificate[] getCertificateChain() {
        // Returns the very array the constructor received, so changes by either side show through.
        return chain;
    }

    public String getType() {
        return "X509";
    }
}
