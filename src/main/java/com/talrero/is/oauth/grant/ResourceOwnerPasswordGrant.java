/*
 * Issues bearer tokens for the resource owner password grant. getAccessToken validates the client
 * and the requested scopes, requires a username and password, and authenticates the owner unless
 * Server.inILive() is true. It then builds one token record and stores it three ways in the
 * ConfigStore: as a base Token, an AccessToken and a RefreshToken. The request pipeline supplies
 * the input and is then cleared and refilled with the OAuth response fields, while approve does
 * nothing for this grant.
 */
package com.talrero.is.oauth.grant;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.OAuthClientException;
import com.talrero.is.oauth.OAuthUtil;
import com.talrero.is.oauth.config.AccessToken;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.RefreshToken;
import com.talrero.is.oauth.config.Token;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.AccessException;
import com.wm.app.b2b.server.AuthenticationManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.auth.ISCredentials;

/**
 * @see OAuthGrant
 */
public class ResourceOwnerPasswordGrant extends OAuthGrant {
    /* (non-Javadoc)
     * @see com.talrero.is.oauth.grant.OAuthGrant#approve(com.talrero.is.util.IDataMap)
     */
    @Override
    public void approve(IDataMap pipe) throws ServiceException {
    	// Not used for Password Grant
    }

    /* (non-Javadoc)
     * @see com.talrero.is.oauth.grant.OAuthGrant#getAccessToken(com.talrero.is.util.IDataMap)
     */
    @Override
    public void getAccessToken(IDataMap pipe) throws ServiceException,
            OAuthClientException {
        // The client returned here supplies the refresh limit, the default scopes, the token
        // lifetime and the name and version used in the error response.
        ClientRegistration client = GrantUtil.getValidatedClient(
                8, pipe);

        // Check for scopes
        GrantUtil.validateTheScopes(pipe, client);
        
        // Captured before the pipeline is cleared, so the granted scope can later be compared with
        // what the caller asked for.
        String requestedScope = pipe.getAsNonEmptyString("scope");

        User user = null;
        String username = pipe.getAsNonEmptyString("username");
        String password = pipe.getAsNonEmptyString("password");
        String scope = pipe.getAsNonEmptyString("scope");
        
        // A null username or password is rejected with a 400 invalid_request error that names the
        // offending parameter.
        if(username == null) {
			throw new OAuthClientException(
					"Invalid request", "400",
					"invalid_request", "ISS.0010.8001",
					new Object[] { "username" });
        }
		if(password == null) {
			throw new OAuthClientException(
					"Invalid request", "400",
					"invalid_request", "ISS.0010.8001",
					new Object[] { "password" });
        }
        // When Server.inILive() is true no credential check runs and user stays null, so owner_id
        // falls back to the submitted username.
        if (!Server.inILive()) {
            // Validate the resource owner's username and password
        	user = validateResourceOwnerCreds(username, password);
        }
        // Separate values serve as the store key of the base record and as the access token handed
        // to the caller.
        String tokenId = generateTokenValue();
        String accessTokenId = generateTokenValue();
        String refreshTokenId = null;
        // A refresh limit of 0 means no refresh token id is generated and refresh_token is left
        // out of the response.
        if (client.getTokenRefreshLimit() != 0) {
            refreshTokenId = generateTokenValue();
        }

        /*
         * Now generate token using the above tokenId, accessToken, refreshToken
         * ID
         */
        ConfigStore configStore = ConfigStore.getInstance();

        try {
            /*
             * Create a Token with all the details like client Id, scope, etc.
             */
            long now = System.currentTimeMillis();
            // The record is built from the request pipeline, so request fields travel into the
            // stored token along with the fields put below.
            IDataMap tokenData = new IDataMap(pipe);
            tokenData.put("token_id", tokenId);
            tokenData.put("client_id", client.getClientId());
            // With no requested scope, the client's full registered scope set is granted.
            if (scope == null) {
                scope = GrantUtil.getScopesAsString(client.getScopes());
            }
            tokenData.put("scope", scope);
            // owner_id is the authenticated user's name when one was returned; otherwise it is the
            // username as submitted.
            if (!Server.inILive() && user != null) {
            	 tokenData.put("owner_id", user.getName());
            } else {
                tokenData.put("owner_id", username);
            }
            // Set the grant type as PASSWORD
            tokenData.put("grant_type", "password");
            tokenData.put("access_token_id", accessTokenId);

            if (refreshTokenId != null) {
                tokenData.put("refresh_token_id", refreshTokenId);
            }
            tokenData.put("created_time", Long.valueOf(now));
            // Get the token lifetime
            long expireTime = 0L;
            // The lifetime is in seconds and is converted to milliseconds, so 3600 gives an expiry
            // of the current time plus 3,600,000 ms; zero or a negative lifetime stores -1.
            if (getEffectiveTokenLifetime(pipe, client) > 0) {
                expireTime = System.currentTimeMillis()
                        + getEffectiveTokenLifetime(pipe, client) * 1000L;
            } else {
                expireTime = -1L;
            }
            tokenData.put("expire_time", Long.valueOf(expireTime));

            // Set the remaining refreshes count
            tokenData.put("remaining_refreshes", Integer.valueOf(client.getTokenRefreshLimit()));

            // Save the Token details
            Token token = new Token(tokenData);
            configStore.storeToken(tokenId, token);

            // Create the AccessToken code
            AccessToken accessToken = new AccessToken(tokenData);
            // Linking the access token to its base token lets the granted scope be read back
            // through getBaseToken when the response is built.
            accessToken.setBaseToken(token);
            configStore.storeAccessToken(accessTokenId, accessToken);

            // Create the Refresh Token
            RefreshToken refreshToken = new RefreshToken(tokenData);
            configStore.storeRefreshToken(refreshTokenId, refreshToken);

            // Prepare the return value
            pipe.clear();
            // The pipeline has just been cleared, so it now carries only the OAuth response
            // fields.
            pipe.put("access_token", accessTokenId);
            if (refreshTokenId != null) {
                pipe.put("refresh_token", refreshTokenId);
            }
            pipe.put("token_type", "Bearer");
            pipe.put("expires_in", Integer.valueOf(getEffectiveTokenLifetime(pipe, client)));
            String actualScope = accessToken.getBaseToken().getScopesAsString();
            // scope is echoed only when none was requested or the granted set differs from the
            // request, for example a request for two scopes when only one is granted.
            if (requestedScope == null || !requestedScope.equals(actualScope)) {
                pipe.put("scope", actualScope);
            }
        } catch (Throwable t) {
            // Any failure while building or storing the tokens records a 500 service_error
            // response, citing the client name, client version and error message, before the error
            // is rethrown.
            OAuthUtil.setOAuthErrorResponse(
                    "500",
                    "Service Error",
                    "service_error",
                    "ISS.0010.8049",
                    new String[] { client.getName(), client.getVersion(),
                            t.getLocalizedMessage() });
            OAuthUtil.throwServiceException(t);
        }

        // Reached only on success; it sets JSON pretty printing and the standard OAuth response
        // headers.
        InvokeState.getCurrentState().setJsonPrettyPrint("true");
        OAuthUtil.setStandardOAuthResponseHeaders();

    }

	/**
	 * Validates the resource owner i.e., the username
	 * and password against the user.
	 * @param username
	 * @param password
	 * @throws ServiceException
	 * @throws OAuthClientException 
	 */
	private User validateResourceOwnerCreds(String username, String password)
			throws ServiceException, OAuthClientException {

		// A throwaway session exists only for the authenticate call and is deleted in finally
		// whatever the outcome; errors from deleting it are swallowed so they cannot replace the
		// authentication result.
		Session tmpSession = new Session("OAuth ROPC valdating client");
		ISCredentials cred = ISCredentials.create(username, password.toCharArray());
		User user = null;
		boolean authSuccess=false;
		try {
			user = AuthenticationManager.authenticate(cred, tmpSession, null);
			if(user != null){
				authSuccess=true;
			}
		} catch (AccessException e) {
			authSuccess=false;
		} finally {
			try {
				SessionManager.create().deleteContext(tmpSession.getSessionID());
			} catch (Exception e) {
				// ignore
			}
		}
		// A null user and an AccessException are both treated as failure and reported as a 400
		// invalid_request with no parameter.
		if(!authSuccess){
			throw new OAuthClientException(
					"Invalid request", "400",
					"invalid_request", "ISS.0010.8066",
					null);
					
		}
	 return user;
	}    
}
