/*
 * Holds a username and a token. The token is wrapped in WmSecureString when the object is built,
 * and callers can read it back as plain text or take the held wrapper itself.
 */
package com.talrero.is.scaffolding.model;

import com.wm.util.security.WmSecureString;

public class BasicAuthProperties {
    private String username;
    private WmSecureString token;

    public BasicAuthProperties(String username, String token) {
        this.username = username;
        this.token = new WmSecureString(token);
    }

    public String getUsername() {
        return this.username;
    }

    public String getToken() {
        return token != null ? token.toString() : null;
    }

    public WmSecureString getSecureToken() {
        return token;
    }
}
