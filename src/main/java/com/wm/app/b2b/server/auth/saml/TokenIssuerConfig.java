/*
 * Holds the SAML issuer settings that TokenIssuerConfigFactory fills from server properties. The
 * holder only stores what it is given, with no checks and no defaults, so a null alias stays null.
 */
package com.wm.app.b2b.server.auth.saml;

/**
 * Settings of the server's SAML token issuer: the issuer name written into assertions, their
 * lifetime in seconds, and the key store and key that sign them.
 */
public class TokenIssuerConfig {

    private final String issuerName;
    /**
     * Lifetime in seconds as the factory parsed it. There is no range check, so a zero or negative
     * value is kept as given.
     */
    private final long ttl;
    private final String issuerKeyStoreAlias;
    private final String issuerKeyAlias;

    public TokenIssuerConfig(String issuerName, long ttl, String issuerKeyStoreAlias, String issuerKeyAlias) {
        this.issuerName = issuerName;
        this.ttl = ttl;
        this.issuerKeyStoreAlias = issuerKeyStoreAlias;
        this.issuerKeyAlias = issuerKeyAlias;
    }

    public String getIssuerName()          { return issuerName;}
    public long getTtl()                   { return ttl;}
    public String getIssuerKeyStoreAlias() { return issuerKeyStoreAlias;}
    public String getIssuerKeyAlias()      { return issuerKeyAlias;}
}
