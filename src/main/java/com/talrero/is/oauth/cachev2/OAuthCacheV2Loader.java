/*
 * Fills the Ehcache caches from a CacheHelper with data read through an OAuthPersistor. Bulk loads
 * give the persistor anonymous callbacks that key each row by its id and put it into the matching
 * cache. The get methods read through to the persistor, then refresh the cached entry or drop a
 * stale one. loadAccessToken and loadRefreshToken fetch one token on demand along with its linked
 * Token and counterpart, checking ConfigStore first and applying the access token's TTL.
 */
package com.talrero.is.oauth.cachev2;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.OAuthUtil;
import com.talrero.is.oauth.cache.OAuthCacheLoader;
import com.talrero.is.oauth.cache.OAuthPersistor;
import com.talrero.is.oauth.cache.db.CacheCallbackHandler;
import com.talrero.is.oauth.config.AccessToken;
import com.talrero.is.oauth.config.AuthCode;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.RefreshToken;
import com.talrero.is.oauth.config.Scope;
import com.talrero.is.oauth.config.Token;
import com.wm.util.JournalLogger;

import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;

public class OAuthCacheV2Loader implements OAuthCacheLoader {
	private OAuthPersistor persistor;
	/**
	 * Null until the first getHelper call, then reused for the loader's lifetime.
	 */
	private CacheHelper helper = null;
	
	public OAuthCacheV2Loader(OAuthPersistor inPersistor) {
		persistor = inPersistor;
	}
	
	public void loadCaches()throws Exception {
		// Boolean.getBoolean is true only when the property equals "true", ignoring case. So by
		// default only scopes and client registrations are loaded up front, and tokens are left to
		// the per-id loaders. Authorization codes additionally need useCacheAndDB.
		boolean lazyLoadDisabled = Boolean.getBoolean("watt.server.oauth.tokencache.disableLazyLoad");
		loadScopeData();
		loadClientRegistrations();
		if (lazyLoadDisabled) {
			//Default is false which is lazy load enabled 
			loadTokens();
			loadAccessTokens();
			loadRefreshTokens();
			if(Boolean.getBoolean("watt.server.oauth.authCode.useCacheAndDB")) {
				loadAuthorizationCodes();
			}
		}
	}
	
	public CacheHelper getHelper() {
		// Uses the helper owned by ConfigStoreV2 when that is the active store. Any other store
		// gets a new ISCacheHelper, and a journal error names the expected and actual store
		// classes.
		if (helper == null) {
			ConfigStore cfgStore = ConfigStore.getInstance();
			if (cfgStore instanceof ConfigStoreV2) {
				helper = ((ConfigStoreV2) cfgStore).getCacheHelper();
			} else {
				helper = new ISCacheHelper();
				JournalLogger.logError(12, 10, ConfigStoreV2.class.getName(), cfgStore.getClass().getName());
			}
		}
		return helper;
	}

	@Override
	public void loadClientRegistrations() throws Exception {
		persistor.loadClientRegistrations(new CacheCallbackHandler<ClientRegistration>() {
			// Captured once when the callback is created, so every row of this load goes into the
			// same cache instance.
			Ehcache cache = getHelper().getClientRegistrationCache();
			@Override
			public void process(ClientRegistration clientRegistration) {
				Element element = new Element(clientRegistration.getClientId(),clientRegistration);
				cache.put(element);
			}
		});
	}
	@Override
	public void loadScopeData() throws Exception {
		persistor.loadScopeData(new CacheCallbackHandler<Scope>() {
			Ehcache cache = getHelper().getScopeCache();
			@Override
			public void process(Scope scopeData) {
				Element element = new Element(scopeData.getName(),scopeData);
				cache.put(element);
			}
		});
	}
	@Override
	public void loadTokens() throws Exception {
		persistor.loadTokens(new CacheCallbackHandler<Token>() {
			Ehcache cache = getHelper().getTokenCache();
			@Override
			public void process(Token token) {
				Element element = new Element(token.getTokenId(),token);
				cache.put(element);
			}
		});
	}


	@Override
	public void loadAuthorizationCodes() throws Exception {
		persistor.loadAuthorizationCodes(new CacheCallbackHandler<AuthCode>() {
			Ehcache cache = getHelper().getAuthCodeCache();
			@Override
			public void process(AuthCode authInfo) {
				// No TTL is set here, unlike getAuthCodeInfobyCode, so bulk-loaded codes expire by
				// the cache's own settings.
				Element element = new Element(authInfo.getAuthCode(),authInfo);
				cache.put(element);
			}
		});
	}

	
	@Override
	public AuthCode getAuthCodeInfobyCode(String authCode) throws Exception{
		// The persistor is the source of truth. A found code replaces the cache entry, with the
		// global auth-code lifetime as its TTL. A missing code evicts any cached entry, and null
		// is returned.
		AuthCode authInfo =  persistor.getAuthCodeInformationByCode(authCode);
		if(authInfo != null) {
			Element element = new Element(authCode, authInfo);
			element.setTimeToLive(OAuthUtil.getGlobalAuthCodeLifetime());
			getHelper().getAuthCodeCache().put(element);
		}else {
			if(getHelper().getAuthCodeCache().get(authCode)!=null) {
				getHelper().getAuthCodeCache().remove(authCode);
			}
		}
		return authInfo;
	}

	
	@Override
	public ClientRegistration getClientRegbyId(String clientId) throws Exception {
		// Same read-through pattern keyed by clientId. A miss evicts the entry so a deleted
		// registration stops being served from the cache.
		ClientRegistration clientRegistration = persistor.getClientRegbyId(clientId);
		if (clientRegistration != null) {
			Element element = new Element(clientId, clientRegistration);
			getHelper().getClientRegistrationCache().put(element);
		}else {
			if(getHelper().getClientRegistrationCache().get(clientId)!=null) {
				getHelper().getClientRegistrationCache().remove(clientId);
			}
		}
		return clientRegistration;
	}

	
	@Override
	public Scope getScopeMappingbyName(String scopeName) throws Exception {
		 // Read-through for scopes keyed by scope name. Null from the persistor also clears the
		 // cached scope.
		 Scope scope = persistor.getScopeMappingbyName(scopeName);
		 if(scope != null) {
			 Element element = new Element(scopeName,scope);
			 getHelper().getScopeCache().put(element);
		 }else {
			 if(getHelper().getScopeCache().get(scopeName)!=null) {
				 getHelper().getScopeCache().remove(scopeName);
			 }
		 }
		 return scope;
	}

	
	@Override
	public ClientRegistration getClientRegUsingClientName(String clientName, String version) throws Exception {
		// Cached under the returned client id rather than the name. A miss therefore has no key to
		// evict and leaves the cache unchanged.
		ClientRegistration clientRegistration = persistor.getClientRegUsingClientName(clientName, version);
		if(clientRegistration != null) {
			Element element = new Element(clientRegistration.getClientId(),clientRegistration);
			getHelper().getClientRegistrationCache().put(element);
		}
			
		return clientRegistration;
	}

	
	@Override
	public void loadAccessTokens () throws Exception {
		persistor.loadAccessToken(new CacheCallbackHandler<AccessToken>() {
			Ehcache cache = getHelper().getAccessTokenCache();
			@Override
			public void process(AccessToken token) {
				Element element = new Element(token.getAccessTokenId(),token);
				// A negative TTL leaves the element on the cache's default expiry. For example,
				// ttl 3600 makes it expire 3600 seconds after the put.
				int ttl = ConfigStore.getInstance().getAccessTokenTTL(token);
				if ( ttl >= 0)
					element.setTimeToLive(ttl);
				cache.put(element);
			}
		});
	}
	
	
	@Override
	public void loadRefreshTokens () throws Exception {
		persistor.loadRefreshToken(new CacheCallbackHandler<RefreshToken>() {
			Ehcache cache = getHelper().getRefreshTokenCache();
			@Override
			public void process(RefreshToken token) {
				Element element = new Element(token.getRefreshTokenId(),token);
				cache.put(element);
			}
		});
	}

	
	
	@Override
	public void loadAccessToken(String  accessTokenId) throws Exception {
		// Calls apply on the persistor's lazy loader directly. A null access token ends the load
		// with nothing cached.
		AccessToken accessToken = persistor.getLazyAccessTokenLoader().apply(accessTokenId);
		
		if(accessToken == null) return ;
		int ttl = ConfigStore.getInstance().getAccessTokenTTL(accessToken);
		// The base Token comes from ConfigStore first and from the persistor only when absent. A
		// freshly loaded Token gets the access token's TTL both on its element and through
		// setCacheExpireTime.
		Token token = ConfigStore.getInstance().getToken(accessToken.getTokenId());
		if (token == null) {
			token = persistor.getLazyTokenLoader().apply(accessToken.getTokenId());
			if (token != null) {
				Element element = new Element(token.getTokenId(),token);
				if ( ttl >= 0) {
					token.setCacheExpireTime(ttl);
					element.setTimeToLive(ttl);
				}
				getHelper().getTokenCache().put(element);
			}
		}

		// An access token whose base Token cannot be found is not cached.
		if(token == null) return ;
		accessToken.setBaseToken(token);
		
		Element element = new Element(accessToken.getAccessTokenId(),accessToken);
		if ( ttl >= 0)
			element.setTimeToLive(ttl);
		getHelper().getAccessTokenCache().put(element);

		// The linked refresh token is brought in as well, unless it has no id or ConfigStore
		// already returns it, and it shares the access token's TTL.
		String refreshTokenId = token.getRefreshTokenId();
		if (refreshTokenId != null) {
			RefreshToken refreshToken = ConfigStore.getInstance().getRefreshToken(refreshTokenId);
			if (refreshToken == null) {
				refreshToken = persistor.getLazyRefreshTokenLoader().apply(refreshTokenId);
				if (refreshToken != null) {
					element = new Element(refreshToken.getRefreshTokenId(), refreshToken);
					if ( ttl >= 0) {
						refreshToken.setCacheExpireTime(ttl);
						element.setTimeToLive(ttl);
					}
					getHelper().getRefreshTokenCache().put(element);
				}
			}
		}
	}
	
	@Override
	public void loadRefreshToken(String refreshTokenId) throws Exception {
		// Works like loadAccessToken but starts from the refresh token. It returns without caching
		// anything when the refresh token or its base Token is missing. A missing access token
		// does not stop the load.
		RefreshToken refreshToken = persistor.getLazyRefreshTokenLoader().apply(refreshTokenId);
		if ( refreshToken == null ) return;
		Token token = ConfigStore.getInstance().getToken(refreshToken.getTokenId());
		CacheHelper helper = getHelper();
		if (token == null) {
			token = persistor.getLazyTokenLoader().apply(refreshToken.getTokenId());
		}
		if (token == null) return;
		
		AccessToken accesToken = ConfigStore.getInstance().getAccessToken(token.getAccessTokenId());
		if (accesToken == null) {
			accesToken = persistor.getLazyAccessTokenLoader().apply(token.getAccessTokenId());
		}
		// ttl stays -1 unless an access token is found, and then its TTL also applies to the Token
		// and the refresh token. For example, with no access token both are put with the cache's
		// default expiry.
		int ttl = -1;
		Element element;
		if (accesToken != null) {
			element = new Element(accesToken.getAccessTokenId(),accesToken);
			ttl = ConfigStore.getInstance().getAccessTokenTTL(accesToken);
			if ( ttl >= 0)
				element.setTimeToLive(ttl);
			helper.getAccessTokenCache().put(element);
		}
		
		// The Token is put even when ConfigStore already returned it, replacing any cached element
		// with one carrying this TTL.
		element = new Element(token.getTokenId(),token);
		if ( ttl >= 0) {
			token.setCacheExpireTime(ttl);
			element.setTimeToLive(ttl);
		}
		helper.getTokenCache().put(element);
		
		element = new Element(refreshToken.getRefreshTokenId(), refreshToken);
		if ( ttl >= 0) {
			refreshToken.setCacheExpireTime(ttl);
			element.setTimeToLive(ttl);
		}
		helper.getRefreshTokenCache().put(element);
	}

}
