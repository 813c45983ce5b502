/*
 * Exposes the authorization server endpoints as pipeline services. Each one looks up a grant by
 * response_type or grant_type and lets that grant work on the same pipeline. Client errors from a
 * grant are turned by setError into error and error_description fields and an HTTP error response.
 * getToken sends refresh requests to refreshAccessToken and all others to getAccessToken, and both
 * always drop client_secret from the pipeline afterwards. revokeToken works directly on the token
 * stores.
 */
package pub;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.OAuthClientException;
import com.talrero.is.oauth.OAuthUtil;
import com.talrero.is.oauth.grant.OAuthGrant;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;

/**
 * The pub.oauth services: the endpoints of the server's OAuth 2.0 authorization server. Each hands
 * the request to the grant its response_type or grant_type names; client errors are answered with
 * the OAuth JSON error body.
 */
public class oauth {

    private oauth() {
    }

    /** The authorization endpoint: the approval page for the client's request. */
    public static void authorize(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            // A null grant is skipped, and authorize then puts nothing of its own.
            OAuthGrant grant = OAuthGrant.getOAuthGrant(p.getAsNonEmptyString("response_type"), "response_type", p);
            if (grant != null) {
                grant.authorize(p);
            }
        } catch (OAuthClientException e) {
            setError(p, e);
        }
    }

    /** The resource owner's answer on the approval page: redirects with a code or a token. */
    public static void approve(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            // The handler is picked by response_type, the same key authorize uses.
            OAuthGrant grant = OAuthGrant.getOAuthGrant(p.getAsNonEmptyString("response_type"), "response_type", p);
            if (grant != null) {
                grant.approve(p);
            }
        } catch (OAuthClientException e) {
            setError(p, e);
        }
    }

    /**
     * The token endpoint: a token for a code, client credentials or password, or a refresh. No answer carries the
     * client secret given in the request.
     */
    public static void getToken(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        // Only the exact REFRESH_TOKEN value routes to refresh. A missing grant_type also goes to
        // getAccessToken, whose lookup then deals with it.
        if (OAuthGrant.REFRESH_TOKEN.equals(p.getAsNonEmptyString(OAuthGrant.GRANT_TYPE))) {
            refreshAccessToken(pipeline);
        } else {
            getAccessToken(pipeline);
        }
    }

    public static void getAccessToken(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            // The lookup is by grant_type with the extra flag set, and the returned grant puts the
            // token into the pipeline.
            OAuthGrant.getOAuthGrant(p.getAsNonEmptyString(OAuthGrant.GRANT_TYPE), OAuthGrant.GRANT_TYPE, p, true).getAccessToken(p);
        } catch (OAuthClientException e) {
            setError(p, e);
        } finally {
            // finally runs on success, on a client error and on any other exception, so
            // client_secret never stays in the returned pipeline.
            p.remove("client_secret");
        }
    }

    public static void refreshAccessToken(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        try {
            // The grant type is fixed to REFRESH_TOKEN whatever the input says, so this service
            // behaves the same when called directly.
            OAuthGrant.getOAuthGrant(OAuthGrant.REFRESH_TOKEN, OAuthGrant.GRANT_TYPE, p, true).refreshAccessToken(p);
        } catch (OAuthClientException e) {
            setError(p, e);
        } finally {
            p.remove("client_secret");
        }
    }

    /** Revokes the access or refresh token "token". */
    public static void revokeToken(IData pipeline) throws ServiceException {
        IDataMap p = new IDataMap(pipeline);
        String token = p.getAsNonEmptyString("token");
        if (token == null) {
            // A missing or empty token is answered with status 400 and invalid_request, and
            // nothing is removed.
            OAuthUtil.setOAuthErrorResponse("400", null, "invalid_request", "ISS.0010.8001", new Object[] { "token" });
            return;
        }
        try {
            ConfigStore store = ConfigStore.getInstance();
            // Access tokens are checked first, and refresh tokens only when no access token
            // matches. An unknown token ends quietly with no error.
            if (store.getAccessTokenFromAllStores(token) != null) {
                store.removeAccessToken(token);
            } else {
                if (store.getRefreshTokenFromAllStores(token) != null) {
                    store.removeRefreshToken(token);
                }
            }
        } catch (Exception e) {
            OAuthUtil.throwServiceException(e);
        }
    }

    /**
     * Puts the client error in the pipeline and also sets the HTTP error response, with the status
     * code as text, so 401 becomes "401".
     */
    private static void setError(IDataMap p, OAuthClientException e) throws ServiceException {
        p.put("error", e.getError());
        p.put("error_description", e.getErrorDescription());
        OAuthUtil.setOAuthErrorResponse(Integer.toString(e.getStatusCode()), null, e.getError(), e.getErrorDescription());
    }
}
