/*
 * Describes an HTTP authentication security scheme with its scheme name and bearer format, and
 * fixes its type to "http".
 */
package com.wm.lang.ns.openapi.models;

import com.wm.lang.ns.rsd.AbstractSecuritySchemeDefinition;

/**
 * An HTTP authentication scheme (basic, bearer, digest) of an API.
 */
public class HttpDefinition extends AbstractSecuritySchemeDefinition {

    /**
     * Held as free text rather than as a TYPE value.
     */
    private String schemeName;
    private String bearerFormat;

    /** The HTTP authentication schemes. */
    public enum TYPE {
        BASIC, BEARER, DIGEST;

        /** The scheme of the name, in any case. */
        public static TYPE value(String name) {
            // Matching ignores letter case, so "Bearer" gives BEARER. An unknown name throws
            // IllegalArgumentException, and null throws NullPointerException.
            return valueOf(name.toUpperCase());
        }

        @Override
        public String toString() {
            // Written in lower case, so value(t.toString()) gives t back.
            return name().toLowerCase();
        }
    }

    public HttpDefinition() {
        setType("http");
    }

    public String getSchemeName() {
        return schemeName;
    }

    public void setSchemeName(String schemeName) {
        this.schemeName = schemeName;
    }

    public String getBearerFormat() {
        return bearerFormat;
    }

    public void setBearerFormat(String bearerFormat) {
        this.bearerFormat = bearerFormat;
    }
}
