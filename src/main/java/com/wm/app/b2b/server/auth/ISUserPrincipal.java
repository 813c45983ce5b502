/*
 * Wraps an authenticated WebmethodsUserPrincipal with the AuthnResult from authentication and an
 * optional qualified user name, and presents itself as a principal under the wrapped principal's
 * name.
 */
package com.wm.app.b2b.server.auth;

import com.talrero.sin.common.jaas.principals.WebmethodsUserPrincipal;

/**
 * This class represents the AuthenticationResult for IS, this also resembles
 * the WebmethodsUserPrincipal contract with an added AuthnResult property
 */
public class ISUserPrincipal extends WebmethodsUserPrincipal {
    AuthnResult authnResult;
    WebmethodsUserPrincipal WebmethodsUserPrincipal;
    /**
     * Stays null until setQualifiedUsername is called.
     */
    String qualifiedUsername;
    
    /**
     * Rejects a null wrapped principal with IllegalArgumentException; the authentication result
     * may be null.
     */
    public ISUserPrincipal(AuthnResult authnResult,
            WebmethodsUserPrincipal WebmethodsUserPrincipal) {
        if (WebmethodsUserPrincipal == null) {
            throw new IllegalArgumentException("WebmethodsUserPrincipal is a required parameter");
        }
        this.authnResult = authnResult;
        this.WebmethodsUserPrincipal = WebmethodsUserPrincipal;
        // The name is copied only here, so a later setWebmethodsUserPrincipal call leaves this
        // principal's name unchanged.
        super.setName(WebmethodsUserPrincipal.getName());
    }

    public AuthnResult getAuthnResult() {
        return authnResult;
    }
    public void setAuthnResult(AuthnResult authnResult) {
        this.authnResult = authnResult;
    }
    public WebmethodsUserPrincipal getWebmethodsUserPrincipal() {
        return WebmethodsUserPrincipal;
    }
    public void setWebmethodsUserPrincipal(
            WebmethodsUserPrincipal WebmethodsUserPrincipal) {
        this.WebmethodsUserPrincipal = WebmethodsUserPrincipal;
    }

    public String getQualifiedUsername()
	{
		return qualifiedUsername;
	}

	public void setQualifiedUsername(String qualifiedUsername)
	{
		this.qualifiedUsername = qualifiedUsername;
	}
 
}
