/*
 * A changeable holder passed between authentication steps. Either field may be null, as when the
 * credentials named an id that resolved to no user.
 */
package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.User;

/**
 * Outcome of one authentication: the user it resolved to and the id the
 * credentials named.
 */
public class AuthnResult {

    private User authenticatedUser;
    private String userId;

    public AuthnResult() {
    }

    public AuthnResult(User user) {
        this.authenticatedUser = user;
        // The id is taken from the user's name and stays null when the user is null.
        this.userId = user == null ? null : user.getName();
    }

    public AuthnResult(String userId) {
        this.userId = userId;
    }

    public AuthnResult(AuthnResult other) {
        // Copying null gives an empty result rather than an exception.
        if (other != null) {
            this.authenticatedUser = other.authenticatedUser;
            this.userId = other.userId;
        }
    }

    public User getAuthenticatedUser() {
        return authenticatedUser;
    }

    public void setAuthenticatedUser(User user) {
        this.authenticatedUser = user;
    }

    public String getUserId() {
        return userId;
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }
}
