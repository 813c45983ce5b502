/*
 * A JAAS CallbackHandler that supplies the username and password given at construction to every
 * name and password callback it receives.
 */
package com.talrero.is.client.auth;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers a login module's name and password callbacks with fixed values.
 */
public class UsernamePasswordCallbackHandler implements CallbackHandler {

    private final String username;
    private final String password;

    public UsernamePasswordCallbackHandler(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        // Callbacks are filled in array order. Any type other than name or password aborts with
        // UnsupportedCallbackException, and the callbacks before it stay filled. A null password
        // is passed on as null; otherwise each call builds a fresh char array.
        for (Callback cb : callbacks) {
            if (cb instanceof NameCallback) {
                ((NameCallback) cb).setName(username);
            } else if (cb instanceof PasswordCallback) {
                ((PasswordCallback) cb).setPassword(password == null ? null : password.toCharArray());
            } else {
                throw new UnsupportedCallbackException(cb);
            }
        }
    }
}
