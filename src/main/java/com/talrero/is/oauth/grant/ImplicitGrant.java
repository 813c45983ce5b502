/*
 * Handles the implicit OAuth grant through three entry points. authorize checks that the request
 * asks for this grant before passing it to the shared OAuthGrant flow. approve turns the resource
 * owner's decision into a redirect location: an access_denied error, an unauthorized_client error,
 * or a newly stored Token and AccessToken pair whose access token id goes into the URI.
 * getAccessToken always refuses, since this grant never reaches the token endpoint. The location
 * is either put in the pipeline as "location" or sent to the client at once, depending on
 * Server.inILive().
 */
package com.talrero.is.oauth.grant;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.OAuthClientException;
import com.talrero.is.oauth.OAuthUtil;
import com.talrero.is.oauth.config.AccessToken;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.Token;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;

/**
 * The implicit grant: once the resource owner approves, the access token goes straight back to
 * the client in the fragment of its redirection URI; there is no code and no refresh token.
 */
public class ImplicitGrant extends OAuthGrant
{
    @Override
    public void authorize(IDataMap pipe) throws ServiceException
    {
        // A missing or different response_type ends the request here with invalid_request, so
        // super.authorize only ever sees implicit requests.
        if (!IMPLICIT_GRANT.equals(pipe.getAsNonEmptyString("response_type")))
        {
            OAuthUtil.setOAuthErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8043", new Object[] { "response_type", IMPLICIT_GRANT });
            return;
        }
        super.authorize(pipe);
    }

    @Override
    public void approve(IDataMap pipe) throws ServiceException
    {
        String clientId = pipe.getAsNonEmptyString(CLIENT_ID);
        String state = pipe.getAsNonEmptyString("state");
        String scope = pipe.getAsNonEmptyString(SCOPE);

        // A missing client_id skips the store lookup, and both cases fall into the same error
        // branch; only the message id passed to the error differs.
        ClientRegistration client = (clientId == null) ? null : ConfigStore.getInstance().getClientRegistration(clientId);
        if (client == null)
        {
            OAuthUtil.securityLog(clientId, "343", null);
            GrantUtil.setErrorResponse(pipe, "400", INVALID_REQUEST, (clientId == null) ? "ISS.0010.8001" : "ISS.0010.8008", CLIENT_ID);
            return;
        }
        // A null result ends approval here, and this method writes nothing more to the pipeline.
        String redirectUri = GrantUtil.getRedirectionUriOrSetErrorResponse(pipe, client);
        if (redirectUri == null)
            return;

        String location;
        // Anything but the exact string "true" counts as a refusal, including an absent value;
        // state is sent back unchanged with the error.
        if (!"true".equals(pipe.getAsNonEmptyString("approved")))
        {
            location = GrantUtil.appendToURI(redirectUri, new String[][] { { "error", "access_denied" }, { "state", state } }, 1);
            OAuthUtil.securityLog(clientId, "341", new Object[] { scope });
        }
        else if (!GrantUtil.isGrantAllowed(client, 2))
        {
            location = GrantUtil.appendToURI(redirectUri, new String[][] { { "error", "unauthorized_client" }, { "state", state } }, 1);
        }
        else
        {
            // Scopes are checked before any token value is generated or stored.
            GrantUtil.validateScopes(scope, client, pipe);
            // tokenId keys the base Token in the store, while accessTokenId keys the AccessToken
            // and is the only id handed to the client.
            String tokenId = generateTokenValue();
            String accessTokenId = generateTokenValue();
            long now = System.currentTimeMillis();
            int lifetime = getEffectiveTokenLifetime(pipe, client);

            IDataMap tokenData = new IDataMap();
            tokenData.put("token_id", tokenId);
            tokenData.put("access_token_id", accessTokenId);
            tokenData.put("client_id", clientId);
            User user = InvokeState.getCurrentUser();
            // With no current user the token is still issued, with a null owner_id.
            tokenData.put("owner_id", (user == null) ? null : user.getName());
            tokenData.put("scope", pipe.getAsNonEmptyString(SCOPE));
            tokenData.put("grant_type", IMPLICIT_GRANT);
            tokenData.put("token_label", pipe.getAsNonEmptyString("token_label"));
            tokenData.put("created_time", now);
            // A lifetime of 0 or less means no expiry and is stored as -1. Otherwise seconds
            // become milliseconds: a lifetime of 3600 at now=1,000,000 gives 4,600,000. The 1000L
            // keeps the product in long arithmetic.
            tokenData.put("expire_time", (lifetime > 0) ? now + lifetime * 1000L : -1L);

            // Both objects are built from the same tokenData and linked before storing, so the
            // stored access token refers to its base token.
            Token baseToken = new Token(tokenData);
            AccessToken accessToken = new AccessToken(tokenData);
            accessToken.setBaseToken(baseToken);
            ConfigStore.getInstance().storeToken(tokenId, baseToken);
            ConfigStore.getInstance().storeAccessToken(accessTokenId, accessToken);

            // Scope and state are URL-encoded here and a null state is passed as null. expires_in
            // carries the raw lifetime even when it is 0 or negative, although expire_time holds
            // -1 in that case.
            location = GrantUtil.appendToURI(redirectUri, new String[][] {
                    { "access_token", accessTokenId },
                    { "token_type", "Bearer" },
                    { "expires_in", Integer.toString(lifetime) },
                    { "scope", OAuthUtil.encodeUrlUTF8(baseToken.getScopesAsString()) },
                    { "state", (state == null) ? null : OAuthUtil.encodeUrlUTF8(state) } }, 1);
        }

        if (Server.inILive())
            pipe.put("location", location);
        else
            GrantUtil.redirectClient(location, pipe);
    }

    /** The implicit grant has no token endpoint request. */
    @Override
    public void getAccessToken(IDataMap pipe) throws ServiceException, OAuthClientException
    {
        // Every call fails with status 400 and unsupported_grant_type; IMPLICIT_GRANT and
        // GRANT_TYPE are the message arguments.
        throw new OAuthClientException(INVALID_REQUEST, "400", "unsupported_grant_type", "ISS.0010.8070", new Object[] { IMPLICIT_GRANT, GRANT_TYPE });
    }
}
