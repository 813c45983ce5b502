/*
 * Authenticates a presented name and password, or HTTP digest data, against the server's users,
 * with a cache of successful checks in front. It stands down when the JWT module has already
 * succeeded. On success it records its own flag in the shared state for later modules.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.talrero.is.oauth.OAuthUtil;
import com.talrero.sin.common.jaas.login.WebmethodsCredentials;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.AuthnCacheManager;
import com.wm.app.b2b.server.auth.DigestAuthenticator;
import com.wm.app.b2b.server.auth.ISCredentials;
import com.wm.util.JournalLogger;

import javax.security.auth.login.LoginException;

/**
 * Checks a user name with its password (or its HTTP digest) against the users of the server
 * and its directories. Bearer and negotiate names are left to the JWT and Kerberos modules.
 */
public class BasicLoginModule extends AbstractLoginModule {

    protected static final String IS_BASIC_LM_SUCCESS = "IS_BasicLoginModule_Success";

    @SuppressWarnings("unchecked")
    @Override
    protected boolean authenticate(WebmethodsCredentials userCreds) throws LoginException {
        // A JWT login earlier in the stack ends this module's part without error.
        if (!continueWithAuthentication(new String[] {JWTLoginModule.IS_JWT_LM_SUCCESS})) {
            JournalLogger.logDebugPlus(4, 70, 12);
            return false;
        }
        String name = userCreds.getUserName();
        // "bearer" is matched in any case and "negotiate" only in lower case. An empty or missing
        // name never reaches a user lookup.
        if (name == null || name.length() == 0
                || "bearer".equalsIgnoreCase(name) || "negotiate".equals(name)) {
            return false;
        }

        if (userCreds instanceof ISCredentials && ((ISCredentials) userCreds).getDigestInfo() != null) {
            // Returns the authenticated user name, or null when the digest does not match.
            String digestUser = DigestAuthenticator.authenticate((ISCredentials) userCreds);
            if (digestUser == null) {
                JournalLogger.logDebugPlus(4, 51, 12);
                return false;
            }
            authnResult = UserManager.createAuthnResult(UserManager.getUser(digestUser));
        } else {
            if (userCreds.getPassword() == null) {
                return false;
            }
            String password = new String(userCreds.getPassword());
            try {
                AuthnCacheManager cache = AuthnCacheManager.getInstance();
                // A hit skips the full check. Only successful results are cached, keyed by name
                // and password.
                User cached = cache.getCached(name, password);
                if (cached != null) {
                    authnResult = UserManager.createAuthnResult(cached);
                } else {
                    // a confidential OAuth client logs in with its id and secret as its own user
                    if (UserManager.getLocalUser(name) == null) {
                        // Runs only when no local user has this name, and before the regular
                        // check.
                        OAuthUtil.checkAndCreateOAuthClientUser(name, password);
                    }
                    authnResult = UserManager.authenticateUser(name, password);
                    if (authnResult != null && authnResult.getAuthenticatedUser() != null) {
                        cache.cache(name, password, authnResult.getAuthenticatedUser());
                    }
                }
            } catch (LoginException e) {
                // A LoginException from these calls fails only this module, which returns false.
                // Any other exception is turned into a LoginException and thrown.
                JournalLogger.logDebugPlus(9999, 12, "BasicLoginModule: " + e.getMessage());
                return false;
            } catch (Exception e) {
                throw new LoginException(e.getMessage());
            }
        }

        // Covers both a digest user that was not found and a password that did not authenticate.
        if (authnResult == null || authnResult.getAuthenticatedUser() == null) {
            JournalLogger.logDebugPlus(4, 50, 12);
            authnResult = null;
            return false;
        }
        // Taken from the authenticated user, not from the presented name.
        userId = authnResult.getAuthenticatedUser().getName();
        sharedState.put(IS_BASIC_LM_SUCCESS, "true");
        return true;
    }
}
