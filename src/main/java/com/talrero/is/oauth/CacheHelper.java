/*
 * Exposes one Ehcache each for OAuth client registrations, authorization codes, tokens, access
 * tokens, refresh tokens, scopes and PKCE data.
 */
package com.talrero.is.oauth;

import net.sf.ehcache.Ehcache;

public interface CacheHelper {
	public Ehcache getClientRegistrationCache();
	public Ehcache getAuthCodeCache();
	public Ehcache getTokenCache();
	public Ehcache getAccessTokenCache();
	public Ehcache getRefreshTokenCache();
	public Ehcache getScopeCache();
	public Ehcache getPKCECache();
}
