/*
 * Issues an access token to a client acting for itself, with no resource owner or authorization
 * code. getAccessToken validates the client and the requested scopes. createAccessToken builds a
 * Token and a linked AccessToken from one map, and getAccessToken stores both in ConfigStore and
 * replaces the pipeline with the token response. No refresh token is made, and approve does
 * nothing.
 */
package com.talrero.is.oauth.grant;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.OAuthClientException;
import com.talrero.is.oauth.OAuthUtil;
import com.talrero.is.oauth.config.AccessToken;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.Token;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.ServiceException;

public class ClientCredentialsGrant extends OAuthGrant
{
    @Override
    public void approve(IDataMap pipe) throws ServiceException {}

    @Override
    public void getAccessToken(IDataMap pipe) throws ServiceException, OAuthClientException
    {

        ClientRegistration client = GrantUtil.getValidatedClient(4, pipe);

        GrantUtil.validateTheScopes(pipe, client);

        // Read before the pipeline is cleared below, so it can decide whether the scope is echoed.
        String requestedScope = pipe.getAsNonEmptyString("scope");

        AccessToken accessToken = createAccessToken(pipe, client);
        Token baseToken = accessToken.getBaseToken();
        // Tokens are stored and a response is written only when a base token was built.
        if (baseToken != null)
        {
            ConfigStore configStore = ConfigStore.getInstance();
            configStore.storeToken(baseToken.getTokenId(), baseToken);
            String accessTokenId = accessToken.getAccessTokenId();
            configStore.storeAccessToken(accessTokenId, accessToken);

            OAuthUtil.setStandardOAuthResponseHeaders();
            
            // After clearing, the response holds only the token fields added next, without the
            // client credentials or any other request input.
            pipe.clear();
            pipe.put("access_token", accessTokenId);
            pipe.put("token_type", "Bearer");
            pipe.put("expires_in", getEffectiveTokenLifetime(pipe, client));

            // the scope parameter is left out if
            // the requested and assigned are identical
            String actualScope = baseToken.getScopesAsString();
            // Scope is returned when none was requested (the client's full scope set then applies)
            // or when the granted scopes differ from the requested ones.
            if (requestedScope == null || !requestedScope.equals(actualScope)) 
            {
                pipe.put("scope", actualScope);
            }
        }
    }

    /**
     * Builds the tokens but does not store them; the caller does. On any failure it sets a 500
     * error response and passes the throwable to throwServiceException.
     */
    private AccessToken createAccessToken(IDataMap pipe, ClientRegistration client) throws ServiceException
    {
        AccessToken accessToken = null;
        // Create the token ids and link them to the client data
        String tokenId       = generateTokenValue();
        String accessTokenId = generateTokenValue();
        String scope         = pipe.getAsNonEmptyString("scope");

        try
        {
            long now = System.currentTimeMillis();
            IDataMap tokenData = new IDataMap(pipe);
            tokenData.put("token_id", tokenId);
            // Put under access_token_id, so Token.setMap takes it directly rather than from the
            // access_token fallback.
            tokenData.put("access_token_id", accessTokenId);
            tokenData.put("client_id", client.getClientId());
            // With no resource owner in this grant, the client id stands as owner.
            tokenData.put("owner_id", client.getClientId());
            if (scope == null)
            {
                // With no requested scope, the token gets every scope registered for the client.
                scope = GrantUtil.getScopesAsString(client.getScopes());
            }
            tokenData.put("scope", scope);
            tokenData.put("grant_type", "client_credentials");
            tokenData.put("created_time", now);
            long expireTime = 0;
            // A lifetime of 600 seconds gives now + 600,000 ms; zero or less stores -1.
            if (getEffectiveTokenLifetime(pipe, client) > 0)
            {
                expireTime = now + (getEffectiveTokenLifetime(pipe, client) * 1000L); 
            }
            else
            {
                expireTime = -1;
            }
            tokenData.put("expire_time", expireTime);

            Token baseToken = new Token(tokenData);
            accessToken = new AccessToken(tokenData);
            accessToken.setBaseToken(baseToken);
        }
        catch (Throwable t)
        {
            OAuthUtil.setOAuthErrorResponse("500", "Service Error", "service_error", "ISS.0010.8049", new String[] {client.getName(), client.getVersion(), t.getLocalizedMessage()});
            OAuthUtil.throwServiceException(t);            
        }
        return accessToken;
    }
}
