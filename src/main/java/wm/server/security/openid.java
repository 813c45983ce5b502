/*
 * Completes OpenID Connect logins. Both callbacks find the pending request from "state" with
 * getRequest, then get an ID token, either by trading the code with the provider or straight from
 * the pipeline. They pass the token to login, which decodes and validates it, picks a provider
 * user with findUser, binds that user to the session and the current invocation, and answers with
 * a 302 redirect. Any OpenIDRedirectionException is caught in the callback and written out by
 * answer as the HTTP response; other exceptions still leave the service.
 */
package wm.server.security;

import com.talrero.is.oidc.IdProvider;
import com.talrero.is.oidc.IdProviderCommunicator;
import com.talrero.is.oidc.IdProviderHelper;
import com.talrero.is.oidc.OpenIDRedirectionException;
import com.talrero.is.oidc.OpenIDRequest;
import com.talrero.is.oidc.store.IdProviderStore;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.IDProviderUser;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.JournalLogger;

/**
 * The wm.server.security.openid services: where an OpenID Connect provider sends the user back
 * after logging in. The ID token is checked against the provider, the server user it maps to
 * is logged in to the session, and the user is sent on to the resource first requested.
 */
public class openid {

    private openid() {
    }

    /** The authorization code flow: "code" and "state" from the provider. */
    public static void codeCallback(IData pipeline) throws Exception {
        IDataMap p = new IDataMap(pipeline);
        try {
            OpenIDRequest request = getRequest(p);
            IdProvider provider = IdProviderStore.getProvider(request.getProviderName());
            // The code is traded at the provider for tokens; only the id_token of the answer is
            // used.
            IData tokens = provider.getCommunicator().requestAccessAndIdTokens(p.getAsNonEmptyString("code"));
            login(request, provider, new IDataMap(tokens).getAsNonEmptyString("id_token"), p);
        } catch (OpenIDRedirectionException e) {
            // The failure becomes the HTTP answer instead of an exception, so the browser gets the
            // status and body the exception describes.
            answer(e);
        }
    }

    /** The implicit flow: "id_token" and "state" posted from the fragment the provider returned. */
    public static void implicitCallback(IData pipeline) throws Exception {
        IDataMap p = new IDataMap(pipeline);
        try {
            OpenIDRequest request = getRequest(p);
            login(request, IdProviderStore.getProvider(request.getProviderName()), p.getAsNonEmptyString("id_token"), p);
        } catch (OpenIDRedirectionException e) {
            answer(e);
        }
    }

    /**
     * Answers a failed login with the status, header fields and body the exception carries; one that carries only its
     * message is answered as the communicator builds a failure with no status, its message the error description.
     */
    private static void answer(OpenIDRedirectionException e) {
        JournalLogger.logDebugPlus(3, 9999, 12, "OpenID login failed: " + e.getMessage());
        // A status of 0 means the exception carries only a message. It is rebuilt with error
        // "server_error" and that message as the error description, so the client still gets a
        // structured error.
        if (e.getStatusCode() == 0) {
            e = IdProviderCommunicator.createException(null, "Unauthorized", "server_error", e.getMessage(), null);
        }
        HTTPServerUtil.setResponseHeaders(e.getHeaders(), false);
        // The body and its content type come from the exception, wrapped as the responseString and
        // contentType fields.
        HTTPServerUtil.setResponse2(new IDataMap("responseString", e.getBody(), "contentType", e.getContentType()).getIData(), false);
        HTTPServerUtil.setResponseStatus(String.valueOf(e.getStatusCode()), e.getReasonPhrase());
    }

    /** The pending request the state names; a provider error or unknown state fails the login. */
    private static OpenIDRequest getRequest(IDataMap p) throws Exception {
        // The provider reports a refused or failed login through the "error" parameter.
        String error = p.getAsNonEmptyString("error");
        OpenIDRequest request = IdProviderCommunicator.getActiveRequest(p.getAsNonEmptyString("state"));
        // For example, an unknown state gives a null request and a 401 with "invalid_request",
        // while error "access_denied" from the provider gives a 401 carrying that error and the
        // provider's description.
        if (error != null || request == null || IdProviderStore.getProvider(request.getProviderName()) == null) {
            throw IdProviderCommunicator.createException("401", "Unauthorized", (error == null) ? "invalid_request" : error,
                    p.getAsNonEmptyString("error_description"), null);
        }
        return request;
    }

    private static void login(OpenIDRequest request, IdProvider provider, String idToken, IDataMap p) throws Exception {
        if (idToken == null) {
            // A missing token gives a 401 with "invalid_request" and the description "id_token".
            throw IdProviderCommunicator.createException("401", "Unauthorized", "invalid_request", "id_token", null);
        }
        // The token is decoded into claims, then checked against the provider's settings before
        // any user is looked up.
        IData claims = IdProviderHelper.processIdToken(idToken, provider);
        IdProviderHelper.validateIDToken(claims, provider);
        IDProviderUser user = findUser(provider.getName(), claims);
        if (user == null) {
            // No matching user gives a 401 "access_denied" whose description is the token's
            // subject claim.
            throw IdProviderCommunicator.createException("401", "Unauthorized", "access_denied",
                    IdProviderHelper.getValue(new IDataMap(claims).get(IdProviderHelper.SUBJECT)), null);
        }
        Session session = InvokeState.getCurrentSession();
        // With no session, only the current invocation's user is set.
        if (session != null) {
            session.setUser(user);
            session.setIdTokenClaims(claims);
        }
        InvokeState.setCurrentUser(user);
        // The target URI goes both into "location" in the pipeline and into the Location header of
        // the redirect.
        p.put("location", request.getURI());
        HTTPServerUtil.setResponseStatus("302", "Found");
        HTTPServerUtil.setResponseHeaders(new String[][] { { "Location", request.getURI() } }, false);
    }

    /**
     * The first user of the provider whose ID token claims all hold in the token; a user with no
     * claims takes anyone the provider logged in.
     */
    static IDProviderUser findUser(String providerName, IData claims) {
        // Users are tried in the order getAllProviderUsers returns them, and the first match wins,
        // so that order decides between users whose claims both fit.
        for (IDProviderUser user : UserManager.getAllProviderUsers(providerName)) {
            // A user with no claims returns at once, ahead of any later user whose claims would
            // match.
            if (!user.hasIdTokenClaims()) {
                return user;
            }
            int matches = 0;
            IDataCursor c = claims.getCursor();
            while (c.next()) {
                Object value = c.getValue();
                // A multi-valued claim arrives as an array; a single value is wrapped so that both
                // are checked the same way.
                Object[] values = (value instanceof Object[]) ? (Object[]) value : new Object[] { value };
                for (Object v : values) {
                    // Each token claim adds at most one match, since the loop breaks at the first
                    // value the user holds. For example, token groups ["a","b"] against a user
                    // claim groups=b counts once.
                    if (v != null && user.idTokenClaimExists(c.getKey()) && user.hasIdTokenClaim(c.getKey(), v.toString())) {
                        matches++;
                        break;
                    }
                }
            }
            // The cursor is released for each user before the next is tried.
            c.destroy();
            // tokenMatchAll decides whether the number of matched claims is enough for this user.
            if (user.tokenMatchAll(matches)) {
                return user;
            }
        }
        return null;
    }
}
