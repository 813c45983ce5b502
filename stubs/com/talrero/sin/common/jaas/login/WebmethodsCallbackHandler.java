// Stand-in for the maker's security infrastructure (JAAS callback handler over presented credentials).
package com.talrero.sin.common.jaas.login;

import java.io.IOException;

import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;

/**
 * Answers the standard name and password callbacks from the presented credentials and
 * hands the whole credentials to login modules that ask for them.
 */
public class WebmethodsCallbackHandler implements CallbackHandler {

    private final WebmethodsCredentials credentials;

    public WebmethodsCallbackHandler(WebmethodsCredentials credentials) {
        this.credentials = credentials;
    }

    public WebmethodsCredentials getCredentials() {
        return credentials;
    }

    public void handle(Callback[] callbacks) throws IOException, UnsupportedCallbackException {
        for (Callback cb : callbacks) {
            if (cb instanceof NameCallback) {
                ((NameCallback) cb).setName(credentials == null ? null : credentials.getUserName());
            } else if (cb instanceof PasswordCallback) {
                ((PasswordCallback) cb).setPassword(credentials == null ? null : credentials.getPassword());
            } else {
                throw new UnsupportedCallbackException(cb);
            }
        }
    }
}
