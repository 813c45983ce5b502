/*
 * Supplies the Ehcache used for each OAuth cache: clients, authorization codes, tokens, access
 * tokens, refresh tokens, scopes and PKCE data.
 */
package com.talrero.is.oauth.cachev2;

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
