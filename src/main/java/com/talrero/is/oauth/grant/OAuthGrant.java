/*
 * Selects and drives the OAuth 2.0 grant flows: a factory maps a grant or response type string to
 * a concrete grant object, and the steps shared by all grants are kept here. authorize validates
 * an authorization request (client, redirect URI, scopes, PKCE challenge) and fills the pipeline
 * map with the inputs of the approval page template, while approve and getAccessToken are left to
 * subclasses. refreshAccessToken exchanges a refresh token for a new access token through the
 * ConfigStore singleton, counting down the remaining refreshes and retiring the old access token.
 * Errors are reported in one of three ways: as an error response in the pipeline, as a redirect
 * carrying error parameters, or as a thrown OAuthClientException.
 */
package com.talrero.is.oauth.grant;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.OAuthClientException;
import com.talrero.is.oauth.OAuthUtil;
import com.talrero.is.oauth.config.AccessToken;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.PKCEData;
import com.talrero.is.oauth.config.RefreshToken;
import com.talrero.is.oauth.config.Token;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.csrfguard.CSRFGuardManager;
import com.wm.util.Strings;
import com.wm.util.text.UUID;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Collections;
import java.util.HashSet;

/**
 * Implementation of a generic OAuth grant.
 *
 * This abstract class is extended by GrantType specific classes to provide
 * specific functionality.
 */
public abstract class OAuthGrant {

    /**
     * Values accepted by getOAuthGrant; "code", "authorization_code" and "refresh_token" all
     * select AuthorizationCodeGrant.
     */
    public static final String AUTHORIZATION_CODE_GRANT = "code";
    public static final String AUTHORIZATION_CODE2_GRANT = "authorization_code";
    public static final String IMPLICIT_GRANT = "token";
    public static final String CLIENT_CREDENTIALS_GRANT = "client_credentials";
    /**
     * Parameter names that are read from and written to the pipeline map.
     */
    public static final String CLIENT_ID = "client_id";
    public static final String REFRESH_TOKEN = "refresh_token";
    public static final String REDIRECT_URI = "redirect_uri";
    public static final String OWNER_PASSWORD_GRANT = "password";
    public static final String INVALID_REQUEST = "Invalid request";
    public static final String SCOPE = "scope";
    public static final String INVALID_SCOPE = "invalid_scope";
    public static final String INVALID_CLIENT = "invalid_client";
    public static final String INVALID_REQUEST_ERR = "invalid_request";
    public static final String GRANT_TYPE = "grant_type";

    protected int effectiveTokenLifeTime;

    /**
     * Returns an instance of one of the concrete Grant classes based on the type
     * of the grant passed as a parameter.
     */
    public static OAuthGrant getOAuthGrant(String grant, String param, IDataMap context) throws OAuthClientException, ServiceException {
    	// Passes dontRedirect as false, so an unsupported value may end in a redirect and a null
    	// result.
    	return getOAuthGrant(grant, param, context, false);
    }

    /**
     * Returns an instance of one of the concrete Grant classes based on the type
     * of the grant passed as a parameter. An unsupported grant is reported by
     * redirecting the client, or by an exception when no redirect is possible or wanted.
     */
    public static OAuthGrant getOAuthGrant(String grant, String param, IDataMap context, boolean dontRedirect) throws OAuthClientException, ServiceException {

    	// if grant type is code or refresh token return AuthorizationCodeGrant
        if (AUTHORIZATION_CODE_GRANT.equals(grant) || AUTHORIZATION_CODE2_GRANT.equals(grant) ||
        		REFRESH_TOKEN.equals(grant)) {
            // A refresh_token request also lands here, and refreshAccessToken is inherited from
            // this class.
            return new AuthorizationCodeGrant();
        }

        else if (IMPLICIT_GRANT.equals(grant)) {
            return new ImplicitGrant();
        }

        else if (CLIENT_CREDENTIALS_GRANT.equals(grant)) {
            return new ClientCredentialsGrant();
        }

        else if (OWNER_PASSWORD_GRANT.equals(grant)) {
            return new ResourceOwnerPasswordGrant();
        }

        else if (dontRedirect) {
            // With redirects turned off, an unsupported value becomes a 400 exception whose error
            // is "unsupported_" plus param; for example, param "grant_type" gives
            // unsupported_grant_type.
            throw new OAuthClientException(INVALID_REQUEST, "400",
                    "unsupported_"+param,  "ISS.0010.8070", new Object[] {grant, param});
        }
        else {
            // The redirect target is the request's redirect_uri, or else the client's registered
            // URI.
            String redirectUri = context.getAsNonEmptyString(REDIRECT_URI);

            if (redirectUri == null)
                redirectUri = GrantUtil.getRegisteredRedirectionUri(context);

            if (redirectUri != null) {
                // Example: grant "foo" with param "response_type" appends
                // error=unsupported_response_type and error_description "response_type is invalid:
                // foo".
                String location = GrantUtil.appendQueryParams(redirectUri, new String[][] {
                        { "error", ("unsupported_"+param) },
                        { "error_description", param+" is invalid: " + grant } });
                GrantUtil.redirectClient(location, context);
                // A null result means the answer was already sent as a redirect, so callers must
                // check for it.
                return null;
            }
            else {
                throw new OAuthClientException(INVALID_REQUEST, "400",
                        "unsupported_"+param,  "ISS.0010.8070", new Object[] {grant, param});
            }
        }
    }

    /**
     * Authorizes a grant.
     * Renders an approval page to ensure that the resource owner approves the access.
     *
     * service logic.1. Extract client_id parameter. If not present return 400 status code.
     * 2. Validate the redirect uri, the requested scopes and the PKCE code challenge.
     * 3. Render the OAuth_Approval.html pipeline template
     */
    public void authorize(IDataMap context) throws ServiceException {

        // Each of these is null when the parameter is absent or empty.
        String clientId = context.getAsNonEmptyString(CLIENT_ID);
        String scope = context.getAsNonEmptyString(SCOPE);
        String responseType = context.getAsNonEmptyString("response_type");
        // errors go into the query for the code flow, otherwise into the fragment
        int sendType = (responseType.equals("code")) ? 0 : 1;

        // validate client_id
        if (clientId == null) {
            // No redirect URI is known yet, so these early errors go into the pipeline as a 400
            // response instead of a redirect.
            GrantUtil.setErrorResponse(context, "400", INVALID_REQUEST, "ISS.0010.8001", CLIENT_ID);
            return;
        }

        ClientRegistration client = ConfigStore.getInstance().getClientRegistration(clientId);

        if (client == null) {
            GrantUtil.setErrorResponse(context, "400", INVALID_REQUEST, "ISS.0010.8002", CLIENT_ID);
            return;
        }

        // A null result means the helper has already set the error response, so this method only
        // returns.
        String redirectionUri = GrantUtil.getRedirectionUriOrSetErrorResponse(context, client);

        if (redirectionUri == null)
            return;

        // Puts the resolved URI into the pipeline before the checks below, unless the key already
        // exists; it is written again unconditionally for the template further down.
        if (!context.containsKey(REDIRECT_URI))
            context.put(REDIRECT_URI, redirectionUri);

        // Starts from the client's registered scopes. A scope parameter replaces them with its
        // space-separated values, e.g. "read write" becomes ["read","write"], and only in that
        // case are the scopes validated below.
        String[] scopes = client.getScopes();

        boolean explicitScopeProvided = true;
        if (scope != null) {
            scopes = scope.split(" ");
            explicitScopeProvided = false;
        }

        // An empty result is returned to the client as invalid_scope, e.g. when there is no scope
        // parameter and the client has no registered scopes.
        if (scopes == null || scopes.length == 0) {
            String msg = OAuthUtil.formatMessage("ISS.0010.8086", null, true);
            sendErrorToClient(context,redirectionUri, "invalid_scope", msg, sendType);
            return;
        }

        // Each requested scope must have a scope mapping in ConfigStore and must be in the
        // client's registered list. The first scope that fails stops the request, and its name
        // goes into the error description.
        if (!explicitScopeProvided) {
            for (String s : scopes) {
                String msg = null;
                if (ConfigStore.getInstance().getScopeMapping(s) == null) {
                    msg = OAuthUtil.formatMessage("ISS.0010.8087", new String[] {s}, true);
                    sendErrorToClient(context,redirectionUri, "invalid_scope", msg, sendType);
                    return;
                }

                boolean found = false;
                if (client.getScopes() != null) {
                    for( String cs: client.getScopes()) {
                        if (s.equals(cs)) {
                            found = true;
                            break;
                        }
                    }
                }
                if (!found) {
                    msg = OAuthUtil.formatMessage("ISS.0010.8088", new String[] {s}, true);
                    sendErrorToClient(context,redirectionUri, "invalid_scope", msg, sendType);
                    return;
                }
            }
        }

        // Without a challenge, only a public client that requires PKCE is rejected; every other
        // client goes on to approval.
        String codeChallenge = context.getAsNonEmptyString("code_challenge");
        if (Strings.isEmpty(codeChallenge)) {
            if (client.getType().equals("public") && client.isPkceRequired()) {
                String msg = OAuthUtil.formatMessage("ISS.0010.8084", new String[] {"code_challenge"}, true);
                sendErrorToClient(context,redirectionUri, "invalid_request", msg, sendType);
                return;
            }
        } else {
            // The method defaults to "plain" when absent. Only "S256" and "plain" are accepted,
            // and the comparison is case-sensitive.
            String codeChallengeMethod = context.getAsString("code_challenge_method", "plain");
            if (!codeChallengeMethod.equals("S256") && !codeChallengeMethod.equals("plain")) {
                String msg = OAuthUtil.formatMessage("ISS.0010.8084", new String[] {codeChallengeMethod}, true);
                sendErrorToClient(context,redirectionUri, "invalid_request", msg, sendType);
                return;
            }
            // The challenge is stored under the client id for the later token request and is also
            // copied into the pipeline under keys ending in "_from_authorize".
            savePKCECodeChallenge(clientId, codeChallenge, codeChallengeMethod);
            context.put("code_challenge_from_authorize",codeChallenge);
            context.put("code_challenge_method_from_authorize", codeChallengeMethod);
        }

        // Approval page inputs: scope holds the raw request value URL-encoded as UTF-8, while
        // scopes holds the array that was validated above.
        context.put("$template", "OAuth_Approval.html");
        context.put("client_name", client.getName());
        context.put("version", client.getVersion());
        context.put(REDIRECT_URI, redirectionUri);
        context.put(SCOPE, OAuthUtil.encodeUrlUTF8(scope));
        context.put("scopes", scopes);

        // A token_label is passed on to the page only for the implicit "token" response type.
        if (responseType.equals("token")) {
            context.put("token_label", context.getAsNonEmptyString("token_label"));
        }

        // When the CSRF guard is enabled, the session's CSRF token is handed to the template so
        // the approval page can include it.
        boolean csrfEnabled = CSRFGuardManager.getInstance().isCSRFGuardEnabled();
        if(csrfEnabled) {
        	Session session = InvokeState.getCurrentState().getSession();
        	String token = (String) session.get("secureCSRFToken");
        	context.put("csrfToken", token);
        }

        // Adds the remaining approval page settings from OAuthUtil to the same pipeline.
        OAuthUtil.getApprovalPageSettings(context);
    }

    /**
     * Stores the PKCE code challenge of the client for the later token request.
     */
    protected void savePKCECodeChallenge(String clientId, String codeChallenge, String codeChallengeMethod) {
        // The challenge and its method are kept together in one PKCEData, keyed by client id.
        PKCEData pkceData = new PKCEData(codeChallenge, codeChallengeMethod);
        ConfigStore.getInstance().storePKCEData(clientId, pkceData);
    }

    /**
     * Sends an error to the client by redirecting it to the given uri with the
     * error appended.
     */
    private void sendErrorToClient(IDataMap context,String uri, String error, String errMsg,
                                   int sendType) throws ServiceException {

        // sendType selects how appendToURI attaches the error pair; authorize passes 0 for the
        // code flow and 1 otherwise.
        String location = GrantUtil.appendToURI(uri,
                new String[][] {{ "error", error },
                        { "error_description", errMsg }}, sendType);
        // When Server.inILive() is true, the location is only stored in the pipeline under
        // "location" and no redirect is issued.
        if (Server.inILive()) {
            context.put("location", location);
        }
        else
            GrantUtil.redirectClient(location, context);
    }

    /**
     * Approves the authorization request.
     */
    public abstract void approve(IDataMap context) throws ServiceException, OAuthClientException;

    /**
     * Returns an access token for a grant.
     */
    public abstract void getAccessToken(IDataMap context) throws ServiceException, OAuthClientException;

    /**
     * Refreshes an access token for a grant.
     *
     * service logic.Verify the refresh token.
     * Create a new access token DB object when the refresh token is OK.
     * When no scope is given, the scopes of the original token are used.
     */
    public void refreshAccessToken(IDataMap context) throws ServiceException, OAuthClientException {
        // These are read first so that every parameter check can run before any store lookup.
        String grantType = context.getAsNonEmptyString(GRANT_TYPE);
        String refreshTokenId = context.getAsNonEmptyString(REFRESH_TOKEN);
        String scope = context.getAsNonEmptyString(SCOPE);

        // A missing grant_type yields a pipeline error, while a wrong one goes through
        // setAccessTokenErrorResponse with invalid_request.
        if (grantType == null) {
            GrantUtil.setErrorResponse(context, "400", INVALID_REQUEST, "ISS.0010.8001", GRANT_TYPE);
            return;
        }

        if (!REFRESH_TOKEN.equals(grantType)) {
            GrantUtil.setAccessTokenErrorResponse("400", INVALID_REQUEST, "invalid_request", "ISS.0010.8043", new Object[] {GRANT_TYPE, REFRESH_TOKEN});
            return;
        }

        if (refreshTokenId == null) {
            GrantUtil.setErrorResponse(context, "400", INVALID_REQUEST, "ISS.0010.8001", REFRESH_TOKEN);
            return;
        }

        // get refresh token from config store and verify it in here.
        RefreshToken refreshToken = null;
        try {
            // Any failure during the lookup is wrapped in a ServiceException; a token that is not
            // found is answered with a 400 error instead.
            refreshToken = ConfigStore.getInstance().getRefreshTokenFromAllStores(refreshTokenId);
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }

        if (refreshToken == null) {
            GrantUtil.setErrorResponse(context, "400", INVALID_REQUEST, "ISS.0010.8005", null);
            return;
        }

        Token token = null;
        try {
            // The refresh token only references its base Token by id; the base Token carries the
            // client id, the scopes and the current access token id.
            token = ConfigStore.getInstance().getTokenFromAllStores(refreshToken.getTokenId());
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }

        // at this point we have a valid refresh token
        // check the client
        String clientId = token.getClientId();
        ClientRegistration client = ConfigStore.getInstance().getClientRegistration(clientId);
        // With an unknown client, or a client that fails its check, the method returns early;
        // clientOkayForRefresh sets its own error response or challenge header.
        if (client == null)
            return;
        else if (!clientOkayForRefresh(client,context))
            return;

        // With no scope parameter, this check also writes the original scope into the pipeline.
        if (!scopeOkayForRefresh(token,scope,context))
            return;

        AccessToken accessToken = null;
        try {
            // The old access token is fetched before it is replaced so that it can be flagged as
            // replaced at the end; it may be null.
            accessToken = ConfigStore.getInstance().getAccessTokenFromAllStores(token.getAccessTokenId());
        }
        catch (Exception e) {
            throw new ServiceException(e);
        }

        // we come here when every condition is met
        // update everything in the db
        String oldAccessTokenId = token.getAccessTokenId();
        // The old id is kept for the cleanup at the end, because token.setAccessTokenId overwrites
        // it below.
        String newAccessTokenId = generateTokenValue();
        AccessToken at = new AccessToken();
        at.setAccessTokenId(newAccessTokenId);
        at.setTokenId(token.getTokenId());
        long timeNow = System.currentTimeMillis();
        at.setCreatedTime(timeNow);
        long expireTime;
        // The lifetime is in seconds: 3600 gives an expiry of now plus 3,600,000 ms, while zero or
        // a negative value stores -1.
        if (getEffectiveTokenLifetime(context,client) > 0)
            expireTime = System.currentTimeMillis() + (getEffectiveTokenLifetime(context, client) * 1000L);
        else
            expireTime = -1;
        at.setExpireTime(expireTime);
        // The new access token is flagged as not an update, and the existing base token as an
        // update.
        at.setUpdate(false);
        token.setUpdate(true);

        // A positive count is decremented, and reaching 0 removes the refresh token: 1 becomes 0
        // and the token is removed, 3 becomes 2 and it is kept. A stored 0 also removes it. A
        // negative count is left unchanged, so this path never removes it.
        int remainingRefresh = refreshToken.getRemainingRefreshes();
        boolean removeRefreshToken = false;

        if (refreshToken.getRemainingRefreshes() > 0) {
            remainingRefresh -= 1;
            refreshToken.setRemainingRefreshes(remainingRefresh);
        }

        if (remainingRefresh == 0) {
            removeRefreshToken = true;
            token.setRefreshTokenId(null);
        }
        // The cache TTL is derived from the new access token; a negative value leaves the cache
        // expiry times unchanged.
        int ttl = ConfigStore.getInstance().getAccessTokenTTL(at);
        if (ttl >= 0)
            token.setCacheExpireTime(ttl);

        // The base token now points to the new access token; a token_label in the request replaces
        // the stored label.
        token.setAccessTokenId(newAccessTokenId);
        if(context.getAsNonEmptyString("token_label")!=null){
        	token.setTokenLabel(context.getAsNonEmptyString("token_label"));
        }

        // The base token is stored first and then attached to the new access token before that
        // token is stored.
        token.setDbUpdatePending(true);
        ConfigStore.getInstance().storeToken(token.getTokenId(), token);
        refreshToken.setLastRefreshedTime(timeNow);
        at.setBaseToken(token);

        ConfigStore.getInstance().storeAccessToken(newAccessTokenId,at);

        // The refresh token is either removed, or saved back with its new count, its
        // last-refreshed time and possibly a cache expiry.
        if(removeRefreshToken) {
            ConfigStore.getInstance().removeRefreshToken(refreshTokenId);
        }
        else {
            refreshToken.setUpdate(true);
            if (ttl >= 0)
                refreshToken.setCacheExpireTime(ttl);
            ConfigStore.getInstance().storeRefreshToken(refreshTokenId, refreshToken);
        }

        // expires_in reports the same effective lifetime in seconds, even when it is zero or
        // negative.
        context.put("access_token", newAccessTokenId);
        context.put("token_type", "Bearer");
        context.put("expires_in",  Integer.valueOf(getEffectiveTokenLifetime(context,client)));

        // always request pretty print of JSON
        InvokeState.getCurrentState().setJsonPrettyPrint("true");

        // set HTTP response header
        OAuthUtil.setStandardOAuthResponseHeaders();

        // The old access token is flagged as replaced and put into the cache under its old id
        // before it is removed from the store.
        if (accessToken != null) {
            accessToken.setReplaced(true);
            ConfigStore.getInstance().putAccessTokenToCache(oldAccessTokenId,accessToken);
            ConfigStore.getInstance().removeAccessToken(oldAccessTokenId);
        }

    }

    /**
     * Checks that a confidential client is authenticated as itself.
     */
    private boolean clientOkayForRefresh(ClientRegistration client, IDataMap context) throws ServiceException, OAuthClientException {
        boolean clientCheckOkay = true;
        String clientId = client.getClientId();
        String clientSecret = context.getAsNonEmptyString("client_secret");

        // Only confidential clients are checked; clients of any other type always pass.
        if ("confidential".equals(client.getType())) {
            try {
                if (!clientAuthenticated(clientId, clientSecret)) {
                    clientCheckOkay = false;
                }
                else { // if the user is properly authenticated
                    // The authenticated user's name must equal the token's client id. A mismatch,
                    // including a missing user, is security-logged and answered with
                    // invalid_grant.
                    String cid = client.getClientId();
                    User u = InvokeState.getCurrentUser();
                    String currentClientId = (u == null) ? null : u.getName();
                    if (!cid.equals(currentClientId)) {
                        OAuthUtil.securityLog(cid, "349", null);
                        GrantUtil.setAccessTokenErrorResponse("400", INVALID_REQUEST, "invalid_grant", "ISS.0010.8038", (String)null);
                        clientCheckOkay = false;
                    }
                }
            }
            catch (OAuthClientException oce) {
                // OAuthClientException passes through unchanged; any other exception is rethrown
                // as a ServiceException, wrapped if it is not one already.
                throw oce;
            }
            catch (Exception e) {
                if (e instanceof ServiceException)
                    throw (ServiceException)e;
                else
                    throw new ServiceException(e);
            }
        }

        return clientCheckOkay;
    }

    /**
     * Checks that the requested scope does not exceed the scope of the original token.
     * Without a requested scope, the original scope is put into the pipeline.
     */
    private boolean scopeOkayForRefresh(Token token, String scope, IDataMap context) throws ServiceException {
        boolean scopeCheckOkay = true;

        // Joins the original scopes with a trailing space each, e.g. ["read","write"] becomes
        // "read write ".
        String[] origScopeArray = token.getScopes();
        StringBuilder originalScope = new StringBuilder();

        for (String os: origScopeArray) {
            originalScope.append(os).append(' ');
        }

        // With no requested scope, the original scope string, trailing space included, becomes the
        // scope in the pipeline.
        if (scope == null) {
            scope = originalScope.toString();
            context.put(SCOPE, scope);
        }
        else if (originalScope.length() > 0){
            if (scopeHasExpanded(originalScope.toString(),scope)) {
                Object[] args = new Object[] {originalScope.toString(),scope};
                OAuthUtil.securityLog(token.getClientId(), "349", args);
                GrantUtil.setAccessTokenErrorResponse("400", INVALID_REQUEST, INVALID_SCOPE, "ISS.0010.8028",args);
                scopeCheckOkay = false;
            }
        }

        return scopeCheckOkay;
    }

    /**
     * Returns true if the new scope contains more scopes than the original one
     * or a scope the original one does not contain.
     */
    protected static boolean scopeHasExpanded(String originalScope, String scope) {
        boolean scopeHasGrown = false;

        if (originalScope != null && scope != null) {
            // Splitting on a single space drops trailing empty strings, so "read write " yields
            // ["read","write"].
            String[] oldScopes = originalScope.split(" ");
            String[] newScopes = scope.split(" ");

            // A longer list counts as growth even when it repeats entries, e.g. "read read read"
            // against "read write" returns true.
            if (newScopes.length > oldScopes.length)
                return true;

            HashSet<String> oldScopeHashSet = new HashSet<String>(oldScopes.length);
            Collections.addAll(oldScopeHashSet, oldScopes);

            // Any requested scope missing from the original set means growth: "read" against "read
            // write" is false, while "admin" is true. A null argument always gives false.
            for (String ns:newScopes) {
                if (!oldScopeHashSet.contains(ns)) {
                    scopeHasGrown = true;
                    break;
                }
            }
        }
        return scopeHasGrown;
    }


    /**
     * Returns true if a user other than Default is authenticated; otherwise sets
     * a Basic authentication challenge on the response and returns false.
     */
    protected boolean clientAuthenticated(String clientId, String clientSecret) throws Exception {

        // When this service is the only entry on the call stack,
        // GrantUtil.getClientIdBasedOnTokenEndpointAuth is called and its return value is not used
        // here.
        if (InvokeState.getCurrentState().getCallStack().size() == 1)
        {
            GrantUtil.getClientIdBasedOnTokenEndpointAuth();
        }
        else if (Boolean.getBoolean("watt.server.oauth.token.endpoint.local.requireSecret"))
        {
            // For a nested call with the requireSecret system property set, both client_id and
            // client_secret must be present, and the client registration and a user of the same
            // name must exist.
            if (clientId == null || clientSecret == null)
            {
                throw new OAuthClientException(null, "400", "invalid_client", "ISS.0010.8075", new String[] {"client_id","client_secret"});
            }

            ClientRegistration clientReg = ConfigStore.getInstance().getClientRegistration(clientId);
            if (clientReg == null)
            {
                OAuthUtil.securityLog(clientId, "344", null);
                throw new OAuthClientException(null, "400", "invalid_client", "ISS.0010.8002", new String[] {"client_id"});
            }

            User user = UserManager.getUser(clientId);
            if (user == null)
                throw new OAuthClientException(null, "400", "invalid_client", "ISS.0010.8002", new String[] {"client_id"});

            // Makes the client's user the current user, so the check below passes for it.
            InvokeState.setCurrentUser(user);
        }

        User user = InvokeState.getCurrentUser();
        // A missing user or the "Default" user counts as unauthenticated: a Basic challenge header
        // is set and false is returned.
        if (user == null || "Default".equals(user.getName())) {
            //Authentication credentials are missing
            String realm = System.getProperty("watt.server.http.securityRealm");
            // Blank or unset system properties fall back to a built-in realm and "UTF-8", giving
            // for example: Basic realm="..." encoding="UTF-8".
            realm = (realm == null || realm.trim().length() == 0) ? "Integration Server" : realm;
            String authorizationEncoding = System.getProperty("watt.server.http.authorizationEncoding");
            authorizationEncoding = (authorizationEncoding == null || authorizationEncoding.trim().length() == 0) ? "UTF-8" : authorizationEncoding;
            // lastly create the WWW-Authenticate challenge based on settings
            String basicAuthField = "Basic realm=" + "\"" + realm + '"' + " encoding=" + "\"" + authorizationEncoding + '"';
            //set the response
            setResponseHeader("WWW-Authenticate", basicAuthField);
            return false;
        }
        return true;
    }

    /**
     * Compares two URIs after normalizing them.
     */
    protected static boolean urlsMatch(String uri1, String uri2) throws URISyntaxException {
        URI u1 = new URI(uri1);
        u1 = u1.normalize();
        URI u2 = new URI(uri2);
        u2 = u2.normalize();
        return u1.equals(u2);
    }

    /**
     * Sets a header on the HTTP response, if there is one.
     */
    protected void setResponseHeader(String name, String value) {

        // Without an invoke state, or when the protocol info is not a ProtocolState, no header is
        // set and nothing is reported.
        InvokeState state = InvokeState.getCurrentState();
        if (state == null) {
            return;
        }

        ProtocolInfoIf protocolInfo = state.getProtocolInfoIf();
        if (protocolInfo instanceof ProtocolState) {
            ((ProtocolState) protocolInfo).setResponseFieldValue(name, value);
        }
    }

    /**
     * Generates a new token value from one or two UUIDs.
     */
    protected String generateTokenValue() {
        String tokenValue;

        // Boolean.getBoolean is true only when the system property equals "true" (ignoring case);
        // a short token is one UUID, otherwise two are concatenated.
        boolean oauthShortToken = Boolean.getBoolean("watt.server.oauth.token.short");

        if (oauthShortToken) {
            tokenValue = UUID.generate();
        }
        else {
            tokenValue = UUID.generate() + UUID.generate();
        }

        return tokenValue;
    }

    /**
     * Returns the token lifetime from the pipeline, or else the client's.
     */
    protected int getEffectiveTokenLifetime(IDataMap context, ClientRegistration client){
    	// A token_lifetime in the pipeline overrides the client's value, which is also used as the
    	// fallback default when reading it as an integer.
    	int effectiveTokenLifetime = client.getEffectiveTokenLifetime();
    	if(context.containsKey("token_lifetime"))
    		effectiveTokenLifetime = context.getAsInteger("token_lifetime",Integer.valueOf(effectiveTokenLifetime));

    	return effectiveTokenLifetime;
    }

}
