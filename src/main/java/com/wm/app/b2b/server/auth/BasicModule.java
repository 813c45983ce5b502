/*
 * Plugs name-and-password checking into the security module interface under the "basic" mechanism
 * and hands the check itself to UserManager.
 */
package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.security.auth.Module;
import com.wm.security.auth.Token;

/**
 * The Basic Module: checks a name and cleartext password against the user store.
 */
@Deprecated
public class BasicModule implements Module {

    public String getMechanism() {
        return "basic";
    }

    /**
     * Returns the user name when the password matches, else null.
     */
    public String processToken(Token token) {
        // A token of another type, a missing name, a failed check or any exception all give null,
        // so callers only ever see a user name or nothing.
        if (!(token instanceof BasicToken))
            return null;
        BasicToken bt = (BasicToken) token;
        if (bt.getName() == null)
            return null;
        try {
            AuthnResult result = UserManager.authenticateUser(bt.getName(), bt.getPassword());
            User user = result == null ? null : result.getAuthenticatedUser();
            return user == null ? null : user.getName();
        } catch (Exception e) {
            return null;
        }
    }
}
