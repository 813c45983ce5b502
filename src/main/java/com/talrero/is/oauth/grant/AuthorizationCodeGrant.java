/*
 * Runs the authorization-code grant over a pipeline map in three steps. authorize screens the
 * response_type, approve turns the resource owner's decision into a redirect, and getAccessToken
 * exchanges the code for tokens. approve stores an AuthCode record in ConfigStore under a freshly
 * generated code, together with any PKCE challenge, and sends the code to the client's redirect
 * URI. getAccessToken looks that record up and checks the client, the PKCE verifier and the
 * redirect URI against it. It then stores linked Token, AccessToken and RefreshToken records and
 * removes the code, so approve must run before getAccessToken for any code.
 */
package com.talrero.is.oauth.grant;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.OAuthClientException;
import com.talrero.is.oauth.OAuthUtil;
import com.talrero.is.oauth.config.AccessToken;
import com.talrero.is.oauth.config.AuthCode;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.PKCEData;
import com.talrero.is.oauth.config.RefreshToken;
import com.talrero.is.oauth.config.Token;
import com.talrero.is.util.IDataMap;
import com.talrero.is.util.PKCE;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.User;
import com.wm.util.text.Strings;
import com.wm.util.text.UUID;

import java.net.URLDecoder;
import java.util.ArrayList;

public class AuthorizationCodeGrant extends OAuthGrant
{
    @Override
    public void authorize(IDataMap pipe) throws ServiceException
    {
        // Check the response_type
        String responseType = pipe.getAsNonEmptyString("response_type");
        if (!"code".equals(responseType))
        {
            OAuthUtil.setOAuthErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8043", new Object[] { "response_type", "code" });
            return;
        }

        super.authorize(pipe);
    }

    @Override
    public void approve(IDataMap pipe) throws ServiceException
    {
        boolean approved = "true".equals(pipe.getAsNonEmptyString("approved"));
        String clientId  = pipe.getAsNonEmptyString("client_id");
        String grantType = pipe.getAsNonEmptyString("response_type");
        String state     = pipe.getAsNonEmptyString("state");
        String scope     = pipe.getAsNonEmptyString("scope");
        String codeChallenge  = pipe.getAsNonEmptyString("code_challenge");
        // The method defaults to "plain", so a code_challenge sent without a method is accepted as
        // plain.
        String codeChallengeMethod  = pipe.getAsString("code_challenge_method", "plain");
        // These values carry a challenge that was sent to the authorize endpoint; they are used
        // only when ConfigStore holds no PKCE data for this client.
        String codeChallengeAuthorize        = pipe.getAsNonEmptyString("code_challenge_from_authorize");
        String codeChallengeMethodAuthorize  = pipe.getAsString("code_challenge_method_from_authorize", "plain");
        String location  = null;

        ConfigStore configStore = ConfigStore.getInstance();

        // Client ID problems?
        ClientRegistration client;
        if (clientId == null)
        {
            OAuthUtil.securityLog(null, "342", null);
            GrantUtil.setErrorResponse(pipe, "400", "Invalid request", "ISS.0010.8001", "client_id");
            return;
        }
        else
        {
            client = configStore.getClientRegistration(clientId);
            if (client == null)
            {
                OAuthUtil.securityLog(clientId, "343", null);
                GrantUtil.setErrorResponse(pipe, "400", "Invalid request", "ISS.0010.8008", "client_id");
                return;
            }
        }

        // Get the valid redirection URL (if there's a problem with the
        // redirection URL, an error message will have been set in the pipeline)
        String redirectUri = GrantUtil.getRedirectionUriOrSetErrorResponse(pipe, client);
        if (redirectUri == null)
        {
            return;
        }
        // The encoded form becomes the redirect_uri query parameter, while the raw URI is the base
        // of the location.
        String encodedRedirectUri = OAuthUtil.encodeUrlUTF8(redirectUri);

        // 'code' is not a valid grant type for an access_token request, so
        // 'authorization_code' is always sent instead.
        if (grantType == null || grantType.equals("code")) grantType = "authorization_code";

        // Finally if the user allowed access
        if (approved)
        {
            // Validate the scopes they're requesting for this client, and then
            // add them to the redirectUri
            GrantUtil.validateScopes(scope, client, pipe);
            
            // Generate an authorization code
            String authCode = UUID.generate();

            // Parameters of the success redirect; state and scope are added only when present, and
            // both are passed as given, not encoded here.
            ArrayList<String[]> params = new ArrayList<String[]>();
            params.add(new String[] { "code", authCode });
            params.add(new String[] { "grant_type", grantType });
            params.add(new String[] { "redirect_uri", encodedRedirectUri });
            if (state != null) params.add(new String[] { "state", state });
            if (scope != null) params.add(new String[] { "scope", scope });
            
            location = GrantUtil.appendQueryParams(redirectUri, params);
            
            // Store the auth code data for retrieval later
            AuthCode authInfo = new AuthCode(pipe);
            authInfo.setAuthCode(authCode);

            User user = InvokeState.getCurrentUser();
            if (user != null) authInfo.setResourceOwner(user.getName());
            
            // Any PKCE error below clears this flag. The code is then not stored, and the redirect
            // carries only the error, not the code.
            boolean okayToCacheAuthCode = true;            
            // PKCE data saved for this client takes precedence; the challenge copied from the
            // authorize request is only a fallback.
            PKCEData pkceData = configStore.getPKCEData(clientId);
            
            if (pkceData == null && codeChallengeAuthorize != null)
            {
                pkceData = new PKCEData(codeChallengeAuthorize, codeChallengeMethodAuthorize);
            }
            
            if (pkceData != null)  //there was a code challenge
            {
                // Removed as soon as it is read, so the saved challenge applies to this approval
                // only.
                configStore.removePKCEData(clientId);
                
                // A challenge already came from the authorize step, so a second one sent on
                // approval is rejected.
                if (codeChallenge != null)
                {
                    String message = OAuthUtil.formatMessage("ISS.0010.8081", new String[] { "code_challenge" }, true);
                    location = GrantUtil.appendQueryParams(redirectUri, new String[][] {{ "error", "invalid_request" }, { "error_description", message }});
                    okayToCacheAuthCode = false;
                }
            }
            else //no code challenge was given from authorize endpoint
            {
                if (codeChallenge == null)
                {
                    // With no challenge at all, only a public client that requires PKCE is
                    // refused. Confidential clients, and public ones that don't require PKCE, go
                    // on without it.
                    if (client.getType().equals("public") && client.isPkceRequired())
                    {
                        String message = OAuthUtil.formatMessage("ISS.0010.8082", new String[] { "code_challenge" }, true);
                        location = GrantUtil.appendQueryParams(redirectUri, new String[][] {{ "error", "invalid_request" }, { "error_description", message }});
                        okayToCacheAuthCode = false;
                    }
                }
                else
                {
                    // Only "S256" and "plain" are accepted, compared case-sensitively, so "s256"
                    // is refused.
                    if (codeChallengeMethod.equals("S256") || codeChallengeMethod.equals("plain"))
                    {
                        pkceData = new PKCEData(codeChallenge, codeChallengeMethod);
                    }
                    else
                    {
                        String message = OAuthUtil.formatMessage("ISS.0010.8083", new String[] { "code_challenge_method", codeChallengeMethod }, true);
                        location = GrantUtil.appendQueryParams(redirectUri, new String[][] {{ "error", "invalid_request" }, { "error_description", message }});
                        okayToCacheAuthCode = false;
                    }
                }
            }
            
            // Copies the chosen challenge onto the code record so that getAccessToken can check
            // the verifier later.
            if (pkceData != null)  //there was a code challenge
            {
                authInfo.setCodeChallenge(pkceData.getCodeChallenge());
                authInfo.setCodeChallengeMethod(pkceData.getCodeChallengeMethod());
            }
            
            if (okayToCacheAuthCode) configStore.storeAuthCode(authCode, authInfo);
        }
        else // the resource owner denied access
        {
            if (state != null)
            {
                // Unlike the success path, state is URL-encoded here before it is appended.
                location = GrantUtil.appendQueryParams(redirectUri, new String[][] {{ "error", "access_denied" }, { "state", OAuthUtil.encodeUrlUTF8(state) }});                
            }
            else
            {
                location = GrantUtil.appendQueryParams(redirectUri, new String[][] {{ "error", "access_denied" }});                
            }
            OAuthUtil.securityLog(clientId, "341", new Object[] { scope });
        }

        // Put the location in the pipeline field 'location', or redirect the client to it.
        if (Server.inILive())
            pipe.put("location", location);
        else
            GrantUtil.redirectClient(location, pipe);
    }

    @Override
    public void getAccessToken(IDataMap pipe) throws ServiceException, OAuthClientException
    {
        String clientId = pipe.getAsNonEmptyString("client_id");
        String grantType = pipe.getAsNonEmptyString("grant_type");
        String code = pipe.getAsNonEmptyString("code");
        String redirectUri = pipe.getAsNonEmptyString("redirect_uri");
        String codeVerifier = pipe.getAsNonEmptyString("code_verifier");
        ConfigStore configStore = ConfigStore.getInstance();
        
        // Check for null values
        if (grantType == null)
        {
            throw new OAuthClientException("Invalid request", "400", "invalid_request", "ISS.0010.8001", new Object[] { "grant_type" });
        }
        if (!"authorization_code".equals(grantType))
        {
            throw new OAuthClientException("Invalid request", "400", "invalid_request", "ISS.0010.8043", null);
        }
        if (code == null)
        {
            throw new OAuthClientException("Invalid request", "400", "invalid_request", "ISS.0010.8001", new Object[] { "code" });
        }

        // client_id is optional here, but if given it must name a registered client. The client
        // used from here on is the one recorded with the code.
        if (!Strings.isEmpty(clientId))
        {
            ClientRegistration client =  configStore.getClientRegistration(clientId);
            if (client == null)
            {
                throw new OAuthClientException("Invalid request", "400", "invalid_request", "ISS.0010.8008", new Object[] { "clientId" });
            }
        }
        
        // Get the authorization code data
        AuthCode authInfo = configStore.getAuthCode(code);
        if (authInfo == null)
        {
            // Tokens recorded against the unknown code are removed first. A failure there is only
            // logged, so the client still gets the invalid-code error.
            try { configStore.removeAllTokensForAuthCode(code); } catch (Exception e) { Server.logError(e); }
            throw new OAuthClientException("Invalid request", "400", "invalid_request", "ISS.0010.8047", new Object[] { code } );
        }

        // Look up the client the authorization code was issued to.
        ClientRegistration client =  configStore.getClientRegistration(authInfo.getClientId());
        if (client == null)
        {
            throw new OAuthClientException("Invalid request", "400", "invalid_request", "ISS.0010.8008", new Object[] { authInfo.getClientId() });
        }

        if (!GrantUtil.isGrantAllowed(client, 1))
        {
            throw new OAuthClientException(null, "400", "unauthorized_client", "ISS.0010.8073", new Object[] { client.getName() });
        }

        try
        {
            // Client types other than confidential and public skip both checks and go straight to
            // the redirect URI test.
            if ("confidential".equals(client.getType()))
              {
                // Make sure the client credentials used to get the token match
                // the combination used to get the authorization_code.
                if (clientAuthenticated(client.getClientId(), client.getClientSecret(true)) == false) { return; }
                User user = InvokeState.getCurrentUser();
                String authenticatedClientId = (user == null) ? null : user.getName();
                // The authenticated user's name must equal the client id recorded with the code,
                // so one confidential client can't redeem another's code.
                if (!authInfo.getClientId().equals(authenticatedClientId))
                {
                    throw new OAuthClientException( "Invalid request",  "400",  "invalid_grant", "ISS.0010.8072", null);
                }
              }
              else if ("public".equals(client.getType()))
              {
                // Make sure the client ID used to get the token matches the client ID used to get the authorization_code
                if (clientId == null)
                {
                    // A missing client_id sets an error response and returns instead of throwing.
                    OAuthUtil.securityLog(null, "344", null);
                    GrantUtil.setAccessTokenErrorResponse("400", "Invalid request", "invalid_request", "ISS.0010.8077", (String) null);
                    return;
                }
                if (!authInfo.getClientId().equals(clientId))
                {
                    throw new OAuthClientException("Invalid request", "400", "invalid_grant", "ISS.0010.8039", null);
                }
                
                String codeChallenge = authInfo.getCodeChallenge();
                String codeChallengeMethod = authInfo.getCodeChallengeMethod();
                
                // Codes issued without a challenge skip the verifier check, even when a verifier
                // is sent.
                if (codeChallenge != null)
                {
                    if (codeVerifier == null)
                    {
                        throw new OAuthClientException("Invalid request", "401", "invalid_grant", "ISS.0010.8001", new Object[] { "code_verifier" });
                    }
                    
                    boolean pkceMatch = PKCE.pkceMatch(codeVerifier, codeChallenge, codeChallengeMethod);
                    if (!pkceMatch)
                    {
                        // A failing verifier shorter than 32 characters gets message 8089; for
                        // example, a 20-character mismatch gets 8089 and a 43-character one gets
                        // 8080.
                        if (codeVerifier.length() < 32)
                        {
                            throw new OAuthClientException("Invalid request", "401", "invalid_grant", "ISS.0010.8089", new Object[] { "code_verifier" });
                        }
                        else
                        {
                            throw new OAuthClientException("Invalid request", "401", "invalid_grant", "ISS.0010.8080", new Object[] { "code_verifier" });
                        }
                    }
                }
              }

              // If a 'redirect_uri' is given, it must match the redirection
              // URI used to get the authorization code.
              String originalRedirectUri = authInfo.getRedirectUri();
              // The request value is URL-decoded, while the stored one is compared as is. If the
              // code had no redirect URI the request must not send one; if it had one, the request
              // must send a match. When neither is present, the check passes.
              String thisRedirectUri = (redirectUri == null) ? null : URLDecoder.decode(redirectUri, "UTF-8");
              if (originalRedirectUri == null && redirectUri != null)
              {
                  throw new OAuthClientException("Invalid request", "400", "invalid_grant", "ISS.0010.8027", null);
              }
              if (originalRedirectUri != null && (redirectUri == null || !urlsMatch(originalRedirectUri, thisRedirectUri)))
              {
                  throw new OAuthClientException("Invalid request", "400", "invalid_grant", "ISS.0010.8009", new Object[] { "redirect_uri" });
              }
          }
          catch(OAuthClientException oce)
          {
              // Client errors pass through unchanged; anything else, such as a decoding failure,
              // becomes a ServiceException.
              throw oce;
          }
          catch (Exception e)
          {
              throw new ServiceException(e);
          }

        // Create a token id, link it to the code and client data, and send it back
        String tokenId        = generateTokenValue();
        String accessTokenId  = generateTokenValue();
        String refreshTokenId = null;
        // A refresh limit of 0 means no refresh id is generated and no refresh_token is returned;
        // any other value, negative ones included, gets one.
        if (client.getTokenRefreshLimit() != 0)
        {
            refreshTokenId = generateTokenValue();
        }

        try
        {
            // access_token and refresh_token go into pipe before tokenData is built from it.
            // Token.setMap falls back to these keys for the access and refresh ids when no *_id
            // keys are present.
            pipe.put("access_token", accessTokenId);
            
            if (refreshTokenId != null) 
            {
                pipe.put("refresh_token", refreshTokenId);
            }
            
            pipe.put("token_type", "Bearer");
            pipe.put("expires_in", getEffectiveTokenLifetime(pipe, client));

            long now = System.currentTimeMillis();

            IDataMap tokenData = new IDataMap(pipe);
            tokenData.put("token_id",            tokenId);
            tokenData.put("client_id",           client.getClientId());
            tokenData.put("scope",               authInfo.getScope());
            tokenData.put("owner_id",            authInfo.getResourceOwner());
            tokenData.put("auth_code",           code);
            // The stored grant type is "code", not the "authorization_code" sent in the request.
            tokenData.put("grant_type",          "code");
            tokenData.put("created_time",        now);
            // The token's remaining refresh count starts at the client's limit.
            tokenData.put("remaining_refreshes", client.getTokenRefreshLimit());
            long expireTime;
            // A lifetime of 3600 gives an expiry 3,600,000 ms from now, and a lifetime of zero or
            // less stores -1. The 1000L literal makes the product a long.
            if (getEffectiveTokenLifetime(pipe, client) > 0)
            {
                expireTime = System.currentTimeMillis() + (getEffectiveTokenLifetime(pipe, client) * 1000L); 
            }
            else
            {
                expireTime = -1;
            }
            tokenData.put("expire_time",         expireTime);

            // The same tokenData builds all three records, each stored under its own id; only the
            // AccessToken is linked to the base Token.
            Token baseToken = new Token(tokenData);
            configStore.storeToken(tokenId, baseToken);
            
            AccessToken accessToken = new AccessToken(tokenData);
            accessToken.setBaseToken(baseToken);
            configStore.storeAccessToken(accessTokenId, accessToken);
            
            RefreshToken refreshToken = new RefreshToken(tokenData);
            configStore.storeRefreshToken(refreshTokenId, refreshToken);

            // Scope is left out of the response only when the request named exactly the granted
            // scopes, in the same order and spacing. Otherwise the granted list is returned, which
            // is null when no scopes were stored.
            String requestedScope = pipe.getAsNonEmptyString("scope");
            String actualScope = baseToken.getScopesAsString();

            // if what was requested is the same as what was assigned
            // then the scope parameter is left out of the response parameters 
            if (requestedScope != null && requestedScope.equals(actualScope))
            {
                pipe.remove("scope");
            }
            else
            {
                pipe.put("scope", actualScope);
            }
        }
        catch (Throwable t)
        {
            // Any failure while storing sets a 500 service_error response naming the client and
            // version, then hands the throwable to throwServiceException.
            OAuthUtil.setOAuthErrorResponse("500", "Service Error", "service_error", "ISS.0010.8049", new String[] {client.getName(), client.getVersion(), t.getLocalizedMessage()});
            OAuthUtil.throwServiceException(t);
        }

        InvokeState.getCurrentState().setJsonPrettyPrint("true");
        OAuthUtil.setStandardOAuthResponseHeaders();

        // Get rid of this auth code, so no one can use it again
        configStore.removeAuthCode(code);

        // Scrub some fields from the outgoing response
        pipe.remove("code");
        pipe.remove("redirect_uri");
        pipe.remove("grant_type");
        pipe.remove("response_type");
        pipe.remove("client_id");
        pipe.remove("code_verifier");
        pipe.remove("username");
        pipe.remove("token_label");
    }
}
