/*
 * Describes an API key security scheme as plain values: the key's name and the text saying where
 * the key is sent.
 */
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;

/**
 * An API key scheme: the key's name and where it is sent (header, query, cookie).
 */
public class APIKeyDefinition extends AbstractSecuritySchemeDefinition {

    private String keyName;
    private String in;

    public APIKeyDefinition() {
        // Fixes the type to "apiKey" at construction, so callers need not set it themselves.
        setType("apiKey");
    }

    public String getKeyName() {
        return keyName;
    }

    public void setKeyName(String keyName) {
        this.keyName = keyName;
    }

    public String getIn() {
        return in;
    }

    public void setIn(String in) {
        this.in = in;
    }
}
