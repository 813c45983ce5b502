/*
 * Contract for filling the OAuth caches. It has bulk loaders for scopes, client registrations,
 * tokens and authorization codes, and single-id loaders for access and refresh tokens. It also has
 * lookups that return a client registration, scope or authorization code. Every method may throw
 * any Exception.
 */
package com.talrero.is.oauth.cache;

import com.talrero.is.oauth.config.AuthCode;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.Scope;

public interface OAuthCacheLoader {
	public void loadCaches() throws Exception;
	public void loadClientRegistrations() throws Exception;
	public void loadScopeData() throws Exception;
	public void loadTokens() throws Exception;
	public void loadAccessTokens() throws Exception;
	public void loadRefreshTokens() throws Exception;
	public void loadAccessToken(String accessTokenId) throws Exception;
	public void loadRefreshToken(String refreshTokenId) throws Exception;
	public void loadAuthorizationCodes() throws Exception;
	public AuthCode getAuthCodeInfobyCode(String authCode) throws Exception;
	public ClientRegistration getClientRegbyId(String clientId) throws Exception;
	public ClientRegistration getClientRegUsingClientName(String clientName, String version) throws Exception;
	public Scope getScopeMappingbyName(String scopename) throws Exception;
}
