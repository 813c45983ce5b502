/*
 * Describes an OAuth 2 security scheme. It adds a flow, an authorization URL, a token URL and
 * scopes to the name, type and description shared by all schemes. The no-argument constructor
 * fixes the type to "oauth2"; the other constructors take every value, type included, from the
 * caller.
 */
package com.wm.lang.ns.rsd;

import java.util.List;

/**
 * An OAuth 2 scheme: its flow, URLs and scopes.
 */
public class OAuth2Definition extends AbstractSecuritySchemeDefinition {

    /**
     * Free text as given; no value is checked.
     */
    private String flow;
    private String authorizationUrl;
    private String tokenUrl;
    /**
     * A list of Scopes objects, stored as passed. Null until set.
     */
    private List<Scopes> scopes;

    public OAuth2Definition() {
        setType("oauth2");
    }

    public OAuth2Definition(String type, String authorizationUrl, String tokenUrl, String flow, List<Scopes> scopes,
            String name) {
        // Unlike the no-argument constructor, this one uses the caller's type, so a null or
        // different type is kept as given.
        setType(type);
        setName(name);
        this.authorizationUrl = authorizationUrl;
        this.tokenUrl = tokenUrl;
        this.flow = flow;
        this.scopes = scopes;
    }

    /** The form consumer descriptors use; a consumer's scheme is described the same way. */
    public OAuth2Definition(String type, String authorizationUrl, String tokenUrl, String flow, List<Scopes> scopes,
            String name, boolean provider) {
        this(type, authorizationUrl, tokenUrl, flow, scopes, name);
    }

    public String getFlow() {
        return flow;
    }

    public void setFlow(String flow) {
        this.flow = flow;
    }

    public String getAuthorizationUrl() {
        return authorizationUrl;
    }

    public void setAuthorizationUrl(String authorizationUrl) {
        this.authorizationUrl = authorizationUrl;
    }

    public String getTokenUrl() {
        return tokenUrl;
    }

    public void setTokenUrl(String tokenUrl) {
        this.tokenUrl = tokenUrl;
    }

    public List<Scopes> getScopes() {
        return scopes;
    }

    public void setScopes(List<Scopes> scopes) {
        this.scopes = scopes;
    }
}
