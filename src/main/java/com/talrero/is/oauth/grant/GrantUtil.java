/*
 * Collects the checks and responses that the grant flows share. A token request's client comes
 * from the pipeline's client_id or from the logged-in user, and is then checked for registration,
 * for being enabled, for the grant's AllowedGrants bit and, when it is confidential and not logged
 * in as itself, for a constant-time secret match. Scopes are either rejected as a whole
 * (validateTheScopes) or filtered down (validateScopes). The redirect helpers choose the
 * redirection URI, append query or fragment parameters and answer with a 302, and the error
 * helpers pass their work to OAuthUtil.
 */
package com.talrero.is.oauth.grant;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.OAuthClientException;
import com.talrero.is.oauth.OAuthUtil;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.HTTPServerUtil;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.data.IData;
import com.wm.util.Strings;

import java.net.URISyntaxException;
import java.util.List;

import javax.security.auth.login.LoginException;

/**
 * Checks and responses the grants share: the client of a token request, its redirection URI and
 * scopes, redirects and error responses.
 */
public class GrantUtil
{
    private GrantUtil() {}

    /** True when the client may use the grant (an AllowedGrants bit). */
    public static boolean isGrantAllowed(ClientRegistration client, int grant)
    {
        // A client without an AllowedGrants object is allowed nothing.
        return client.getAllowedGrants() != null && client.getAllowedGrants().isAllowed(grant);
    }

    /**
     * The client the token endpoint authenticated: the user of the request, who logged in with
     * the client id and secret; a confidential client's id and secret in the request make it the
     * client's user.
     */
    public static String getClientIdBasedOnTokenEndpointAuth()
    {
        // Reads client_id and client_secret directly from the current invocation's pipeline;
        // without a pipeline, the already logged-in user decides the result.
        IData pipeline = InvokeState.getCurrentState().getPipeline();
        if (pipeline != null)
        {
            IDataMap request = new IDataMap(pipeline);
            String clientId = request.getAsNonEmptyString("client_id");
            try
            {
                // When OAuthUtil accepts the pair, the current user is switched to the user named
                // by the client id before the name is read below, so the result is that user's
                // name.
                if (OAuthUtil.checkAndCreateOAuthClientUser(clientId, request.getAsNonEmptyString("client_secret")))
                    InvokeState.setCurrentUser(UserManager.getUser(clientId));
            }
            catch (LoginException e)
            {
                // the user could not be added (logged there): the request's user stays
            }
        }
        return getAuthenticatedUserName();
    }

    /** The user the request logged in as, or null for Default. */
    private static String getAuthenticatedUserName()
    {
        User user = InvokeState.getCurrentUser();
        // The anonymous user "Default" counts as no authentication.
        return (user == null || "Default".equals(user.getName())) ? null : user.getName();
    }

    /**
     * The registered, enabled client of a token request that may use the grant. A confidential
     * client must have authenticated as itself, or give its secret.
     */
    public static ClientRegistration getValidatedClient(int grant, IDataMap pipe) throws OAuthClientException
    {
        String clientId = pipe.getAsNonEmptyString("client_id");
        String authenticated = getAuthenticatedUserName();
        // A client_id in the request takes precedence over the logged-in user, who only fills in a
        // missing client_id.
        if (clientId == null)
            clientId = authenticated;
        if (clientId == null)
            throw new OAuthClientException("Invalid request", "400", "invalid_request", "ISS.0010.8001", new Object[] { "client_id" });

        ClientRegistration client = ConfigStore.getInstance().getClientRegistration(clientId);
        if (client == null || !client.isEnabled())
        {
            OAuthUtil.securityLog(clientId, "344", null);
            throw new OAuthClientException("Invalid request", "400", "invalid_client", "ISS.0010.8008", new Object[] { clientId });
        }
        if (!isGrantAllowed(client, grant))
            throw new OAuthClientException(null, "400", "unauthorized_client", "ISS.0010.8073", new Object[] { client.getName() });

        // Public clients, and clients logged in as themselves, skip the secret check; a logged-in
        // user who differs from client_id does not skip it.
        if ("confidential".equals(client.getType()) && !clientId.equals(authenticated))
        {
            String secret = pipe.getAsNonEmptyString("client_secret");
            String registered = client.getClientSecret();
            // The constant-time comparison keeps the time taken independent of how much of the
            // secret matches. A null registered secret, which getClientSecret returns when
            // decryption fails, also rejects the request.
            if (secret == null || registered == null || !Strings.equalsConstantTime(registered, secret))
            {
                OAuthUtil.securityLog(clientId, "344", null);
                throw new OAuthClientException(null, "401", "invalid_client", "ISS.0010.8075", new Object[] { "client_id", "client_secret" });
            }
        }
        return client;
    }

    /**
     * Puts the scopes of the request, or all of the client's when none is asked for, into the
     * pipeline after checking each is defined and registered for the client.
     */
    public static void validateTheScopes(IDataMap pipe, ClientRegistration client) throws OAuthClientException
    {
        String scope = pipe.getAsNonEmptyString("scope");
        String[] scopes = (scope == null) ? client.getScopes() : scope.split(" ");
        if (scopes == null || scopes.length == 0)
            throw new OAuthClientException("Invalid request", "400", "invalid_scope", "ISS.0010.8086", null);
        // Stops at the first failing scope, so one bad scope rejects the whole request: each scope
        // must have a server-side mapping (8087) and be registered for the client (8088).
        for (String s : scopes)
        {
            if (ConfigStore.getInstance().getScopeMapping(s) == null)
                throw new OAuthClientException("Invalid request", "400", "invalid_scope", "ISS.0010.8087", new Object[] { s });
            if (!client.isScopeAllowed(s))
                throw new OAuthClientException("Invalid request", "400", "invalid_scope", "ISS.0010.8088", new Object[] { s });
        }
    }

    /**
     * Keeps in the pipeline's "scope" only the approved scopes the client holds; with none asked
     * for, the client's scopes.
     */
    public static void validateScopes(String scope, ClientRegistration client, IDataMap pipe)
    {
        // Unlike validateTheScopes, this never fails: unknown or unregistered scopes are dropped.
        // For example, "read bogus write" with read and write allowed leaves "read write", and
        // when nothing is left, "scope" becomes the empty string.
        String[] scopes = (scope == null) ? client.getScopes() : scope.split(" ");
        StringBuilder sb = new StringBuilder();
        if (scopes != null)
        {
            for (String s : scopes)
            {
                if (client.isScopeAllowed(s) && ConfigStore.getInstance().getScopeMapping(s) != null)
                    sb.append(sb.length() > 0 ? " " : "").append(s);
            }
        }
        pipe.put("scope", sb.toString());
    }

    public static String getScopesAsString(String[] scopes)
    {
        // Returns null, not the empty string, when there are no scopes.
        if (scopes == null || scopes.length == 0)
            return null;
        return String.join(" ", scopes);
    }

    /**
     * The redirection URI of the request: the one given when the client registered it, else the
     * client's only registered one. Otherwise an error response is set and null returned.
     */
    public static String getRedirectionUriOrSetErrorResponse(IDataMap pipe, ClientRegistration client) throws ServiceException
    {
        String redirectUri = pipe.getAsNonEmptyString("redirect_uri");
        String[] registered = client.getRedirectURIs();
        // A client with no registered URIs is never redirected to, whether or not the request
        // names one.
        if (registered == null || registered.length == 0)
        {
            OAuthUtil.setErrorResponse(pipe, "400", null, "ISS.0010.8001", new Object[] { "redirect_uri" });
            return null;
        }
        if (redirectUri == null)
        {
            // Without redirect_uri, the request is answered only when the registration is
            // unambiguous.
            if (registered.length == 1)
                return registered[0];
            OAuthUtil.setErrorResponse(pipe, "400", null, "ISS.0010.8001", new Object[] { "redirect_uri" });
            return null;
        }
        for (String uri : registered)
        {
            try
            {
                // Returns the URI as the request sent it, not as it was registered, once
                // OAuthGrant.urlsMatch accepts it; a registered URI that fails to parse is
                // skipped.
                if (OAuthGrant.urlsMatch(uri, redirectUri))
                    return redirectUri;
            }
            catch (URISyntaxException e)
            {
                // not a match
            }
        }
        // A URI that matches none of the registered ones is logged as a security event before the
        // error is set.
        OAuthUtil.securityLog(client.getClientId(), "345", new Object[] { redirectUri });
        OAuthUtil.setErrorResponse(pipe, "400", null, "ISS.0010.8009", new Object[] { "redirect_uri" });
        return null;
    }

    /** The only redirection URI registered for the request's client, or null. */
    public static String getRegisteredRedirectionUri(IDataMap context)
    {
        String clientId = context.getAsNonEmptyString("client_id");
        ClientRegistration client = (clientId == null) ? null : ConfigStore.getInstance().getClientRegistration(clientId);
        // Needs exactly one registered URI; zero or several give null.
        if (client == null || client.getRedirectURIs() == null || client.getRedirectURIs().length != 1)
            return null;
        return client.getRedirectURIs()[0];
    }

    public static String appendQueryParams(String uri, String[][] params)
    {
        return appendToURI(uri, params, 0);
    }

    public static String appendQueryParams(String uri, List<String[]> params)
    {
        // Like the array form, this always appends to the query, never to the fragment.
        return appendToURI(uri, params.toArray(new String[params.size()][]), 0);
    }

    /**
     * Appends the parameters to the URI's query (sendType 0) or fragment (1). Values are added as
     * given; callers encode those that need it.
     */
    public static String appendToURI(String uri, String[][] params, int sendType)
    {
        StringBuilder sb = new StringBuilder(uri);
        char sep = (sendType == 0) ? (uri.indexOf('?') < 0 ? '?' : '&') : (uri.indexOf('#') < 0 ? '#' : '&');
        for (String[] param : params)
        {
            // Pairs with a null value are left out, so optional parameters can be passed
            // unchecked; param[0] must not be null.
            if (param == null || param[1] == null)
                continue;
            // Only names starting with "error", such as error and error_description, are
            // URL-encoded here.
            String value = param[0].startsWith("error") ? OAuthUtil.encodeUrlUTF8(param[1]) : param[1];
            sb.append(sep).append(param[0]).append('=').append(value);
            // After the first appended pair, every separator is '&'.
            sep = '&';
        }
        return sb.toString();
    }

    /** Answers the request with a redirect (302) to the location. */
    public static void redirectClient(String location, IDataMap context) throws ServiceException
    {
        context.put("location", location);
        HTTPServerUtil.setResponseStatus("302", "Found");
        HTTPServerUtil.setResponseHeaders(new String[][] { { "Location", location } }, false);
    }

    public static void setErrorResponse(IDataMap pipe, String code, String reason, String msgKey, String param) throws ServiceException
    {
        // A single param is wrapped in a one-element array, and null passes no arguments.
        OAuthUtil.setErrorResponse(pipe, code, reason, msgKey, (param == null) ? null : new Object[] { param });
    }

    public static void setAccessTokenErrorResponse(String code, String reason, String error, String msgKey, String param) throws ServiceException
    {
        setAccessTokenErrorResponse(code, reason, error, msgKey, (param == null) ? null : new Object[] { param });
    }

    public static void setAccessTokenErrorResponse(String code, String reason, String error, String msgKey, Object[] args) throws ServiceException
    {
        OAuthUtil.setOAuthErrorResponse(code, reason, error, msgKey, args);
    }
}
