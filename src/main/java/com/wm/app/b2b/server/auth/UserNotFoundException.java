/*
 * Exception type for a login whose credential check passes but finds no matching user; it adds
 * only a constructor over AccessException.
 */
package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.AccessException;

/**
 * Thrown when credentials were accepted but name no user known to the server.
 */
public class UserNotFoundException extends AccessException {

    private static final long serialVersionUID = 1L;

    public UserNotFoundException(Class bundle, String key, String defaultMessage) {
        super(bundle, key, defaultMessage);
    }
}
