/*
 * Finds an OAuth access token in the credentials and asks the resource server whom it belongs to
 * for the requested service. On success it logs that user in without a session cookie.
 */
package com.wm.app.b2b.server.auth.jaas;

import com.talrero.is.oauth.ResourceServer;
import com.talrero.sin.common.jaas.login.WebmethodsCredentials;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.auth.ISCredentials;

import javax.security.auth.login.LoginException;

/**
 * Logs in the owner of an OAuth access token: a Bearer token of the Authorization header, or an
 * access_token header field or query parameter. The resource server checks the token for the
 * service the request names; a bad token fails the login with the OAuth error kept for the
 * response.
 */
public class OAuthLoginModule extends AbstractLoginModule {

    protected boolean authenticate(WebmethodsCredentials userCreds) throws LoginException {
        String token = null;
        String name = userCreds.getUserName();
        // Bearer credentials carry the token as the password, and the name matches in any case.
        if ("bearer".equalsIgnoreCase(name) && userCreds.getPassword() != null) {
            token = new String(userCreds.getPassword());
        } else if (userCreds instanceof ISCredentials) {
            String[] other = ((ISCredentials) userCreds).getOtherCreds();
            // Other credentials are read as a name and value pair, with the token second.
            if (other != null && "access_token".equals(other[0])) {
                token = other[1];
            }
        }
        if (token == null || token.trim().isEmpty()) {
            return false;
        }
        String url = (userCreds instanceof ISCredentials) ? ((ISCredentials) userCreds).getHttpReqUrl() : null;
        // The token is trimmed before the check; a null result means it was refused.
        userId = ResourceServer.handleToken(token.trim(), getRequestedResource(url));
        if (userId == null) {
            return false;
        }
        // The shared credentials object now names the token's owner for the modules that follow.
        userCreds.setUserName(userId);
        InvokeState state = InvokeState.getCurrentState();
        if (state != null) {
            if (state.getProtocolInfoIf() instanceof ProtocolState) {
                ((ProtocolState) state.getProtocolInfoIf()).clearCookieID();
            }
            // The request runs without a session: the cookie ID is cleared and the session is
            // marked stateless.
            state.setStatelessSession(true);
        }
        return true;
    }

    /**
     * The service a request URL names: "/invoke/a.b/c" gives "a.b:c".
     */
    static String getRequestedResource(String url) {
        if (url == null) {
            return null;
        }
        // For "/invoke/a.b/c?x=1": cutting the query gives "/invoke/a.b/c" and dropping the
        // leading slash gives "invoke/a.b/c". Dropping the first segment gives "a.b/c", and
        // splitting at the last slash gives "a.b:c". "/invoke/a/b/c" also gives "a.b:c".
        String path = url.split("\\?")[0];
        if (path.startsWith("/")) {
            path = path.substring(1);
        }
        int i = path.indexOf('/');
        if (i < 0) {
            // A single segment, such as "invoke", is returned as it is.
            return path;
        }
        path = path.substring(i + 1);
        int j = path.lastIndexOf('/');
        return (j < 0) ? path : path.substring(0, j).replace('/', '.') + ":" + path.substring(j + 1);
    }
}
