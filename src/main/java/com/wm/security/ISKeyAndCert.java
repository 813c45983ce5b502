/*
 * Pairs a certificate chain with its private key as an immutable holder. The chain array is stored
 * and returned as the same instance, so changes to it show through.
 */
package com.wm.security;

import java.security.PrivateKey;
import java.security.cert.X509Certificate;

/**
 * A private key with its certificate chain, which an outbound HTTPS connection presents as the
 * client's identity.
 */
public class ISKeyAndCert {

    private final X509Certificate[] chain;
    private final PrivateKey key;

    public ISKeyAndCert(X509Certificate[] chain, PrivateKey key) {
        this.chain = chain;
        this.key = key;
    }

    public X509Certificate[] getChain() {
        return chain;
    }

    public PrivateKey getKey() {
        return key;
    }
}
