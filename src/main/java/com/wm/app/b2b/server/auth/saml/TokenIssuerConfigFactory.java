/*
 * Reads the assertion lifetime and the signing key aliases from server properties and uses the
 * local host name as the issuer. When parsing or the host lookup fails, it falls back to fixed
 * values.
 */
package com.wm.app.b2b.server.auth.saml;

import com.wm.util.Config;

/**
 * Builds the token issuer settings from the server's watt.security.saml settings.
 */
public class TokenIssuerConfigFactory {

    public static TokenIssuerConfig getDefaultTokenIssuerConfig() {
        long ttl;
        try {
            // A value that is not a whole number, such as "5m", makes parseLong throw, and the
            // code drops to the 300-second default below.
            ttl = Long.parseLong(Config.getProperty("300", "watt.security.saml.assertion.lifeperiod"));
        } catch (NumberFormatException e) {
            ttl = 300;
        }
        String host;
        try {
            host = Config.getLocalHost().getHostName();
        } catch (java.net.UnknownHostException e) {
            host = "localhost";
        }
        // The key store and key aliases have no default, so either may be null when its property
        // is unset.
        return new TokenIssuerConfig(host, ttl,
                Config.getProperty("watt.security.saml.keystore.alias"),
                Config.getProperty("watt.security.saml.privateKey.keyalias"));
    }
}
