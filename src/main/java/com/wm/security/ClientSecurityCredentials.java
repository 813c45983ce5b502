/*
 * Pairs a keystore alias with a key alias as an immutable value. Both are kept exactly as given,
 * null included, and the getters return them unchanged.
 */
package com.wm.security;

/**
 * The keystore alias and key alias a client presents with when the server calls out for it.
 */
public class ClientSecurityCredentials {

    private final String keystoreAlias;
    private final String keyAlias;

    public ClientSecurityCredentials(String keystoreAlias, String keyAlias) {
        this.keystoreAlias = keystoreAlias;
        this.keyAlias = keyAlias;
    }

    public String getKeystoreAlias() {
        return keystoreAlias;
    }

    public String getKeyAlias() {
        return keyAlias;
    }
}
