/*
 * Implements the OAuth configuration store on top of Ehcache caches supplied by a CacheHelper. It
 * covers client registrations, scopes, authorization codes, PKCE data, tokens, access tokens and
 * refresh tokens. init must run first: it installs the helper, ensures a persistor exists and
 * migrates it, prepares the loader, registers a CacheWriter on five of the caches, and then loads
 * them, so later putWithWriter and removeWithWriter calls also reach those writers. When the
 * useCacheAndDB system property is true, several reads ask the cache loader or persistor instead
 * of trusting the cache, and list methods reload caches first. Removing a client queues its id in
 * clientsToBeRemoved, which a daemon thread drains by purging that client's cached tokens.
 */
package com.talrero.is.oauth.cachev2;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.OAuthUtil;
import com.talrero.is.oauth.cache.db.CacheCallbackHandler;
import com.talrero.is.oauth.cache.db.DBOAuthPersistor;
import com.talrero.is.oauth.cachev2.db.AccessTokenWriter;
import com.talrero.is.oauth.cachev2.db.AuthorizationCodeWriter;
import com.talrero.is.oauth.cachev2.db.ClientRegistrationWriter;
import com.talrero.is.oauth.cachev2.db.RefreshTokenWriter;
import com.talrero.is.oauth.cachev2.db.ScopeDataWriter;
import com.talrero.is.oauth.config.AccessToken;
import com.talrero.is.oauth.config.AuthCode;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.PKCEData;
import com.talrero.is.oauth.config.RefreshToken;
import com.talrero.is.oauth.config.Scope;
import com.talrero.is.oauth.config.Token;
import com.talrero.is.resources.OAuthErrorBundle;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.data.IData;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.CopyOnWriteArrayList;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;

/**
 * getPersistor, setPersistor, initLoader and getCacheLoader come from ConfigStore. The
 * cache-backed methods here all dereference getCacheHelper(), so they need init to have run.
 */
public class ConfigStoreV2 extends ConfigStore {

	/**
	 * Source of every Ehcache used here. It is null until init runs, and isInitialized tests
	 * exactly that.
	 */
	private CacheHelper cacheHelper;
	/**
	 * Client ids whose cached tokens still need purging. The copy-on-write list lets the remover
	 * thread walk a snapshot and remove ids while removeClientRegistration appends new ones from
	 * other threads.
	 */
	private CopyOnWriteArrayList<String> clientsToBeRemoved = new CopyOnWriteArrayList<String>();
	/**
	 * The last remover thread started. A new thread replaces it only after this one is no longer
	 * alive.
	 */
	private ClientTokensRemoverThread clientTokensRemoverThread;

	/**
	 * Message bundle for the ISS.0010.9058 and ISS.0010.9061 log messages used below.
	 */
	private ResourceBundle oauthErrorBundle = BundleUtil
			.getBundle("com.talrero.is.resources.OAuthErrorBundle");

	@Override
	public synchronized void init() throws Exception {
		// Uses the server's ISCacheHelper; the private overload accepts any CacheHelper.
		init(new ISCacheHelper());
	}

	@Override
	public boolean isInitialized() {
		// True as soon as init has stored a helper, even if a later init step then threw.
		return getCacheHelper() != null;
	}

	private synchronized void init(CacheHelper cacheHelper) throws Exception {
		// The helper is set first because registerWriters reads the caches through the cacheHelper
		// field.
		setCacheHelper(cacheHelper);
		// A persistor set earlier is kept; a DBOAuthPersistor is created only when none exists.
		if (getPersistor() == null) {
			DBOAuthPersistor p = new DBOAuthPersistor();
			setPersistor(p);
		}
		// Migration, loader setup, writer registration and cache loading run in this order. An
		// exception in any step propagates out of init and skips the steps after it.
		getPersistor().migrate();
		initLoader();
		registerWriters();
		getCacheLoader().loadCaches();
	}

	private void registerWriters() throws Exception {
		// Only checks that the Core cache manager exists; the caches themselves come from
		// cacheHelper, not from cm.
		final String cacheMgrName = CacheManagerUtil.generateCacheManagerName("Core");
		CacheManager cm = CacheManagerUtil.getCacheManager(cacheMgrName);
		// Without the manager, init fails with the ISS.0010.9016 message before any writer is
		// registered.
		if (cm == null) {
			String msg = new OAuthErrorBundle().getString("ISS.0010.9016");
			throw new ServiceException(msg);
		}
		// clientreg
		registerWriter(cacheHelper.getClientRegistrationCache(), new ClientRegistrationWriter());
		// scopereg
		registerWriter(cacheHelper.getScopeCache(), new ScopeDataWriter());
		// access tokens
		registerWriter(cacheHelper.getAccessTokenCache(), new AccessTokenWriter());
		// refresh tokens
		registerWriter(cacheHelper.getRefreshTokenCache(), new RefreshTokenWriter());
		// auth codes
		registerWriter(cacheHelper.getAuthCodeCache(), new AuthorizationCodeWriter());
	}

	private void registerWriter(Ehcache cache, CacheWriter writer) {
		// From now on, putWithWriter and removeWithWriter on this cache also call the writer's
		// write and delete. Plain put and remove do not.
		cache.registerCacheWriter(writer);
	}

	@Override
	public ClientRegistration getClientRegistration(String clientId) {
		// Reads the cache first. When useCacheAndDB is true, the loader's result replaces the
		// cached one even when that result is null. A loader exception is logged, and the cached
		// value is returned.
		Ehcache cache = getCacheHelper().getClientRegistrationCache();
		Element element = cache.get(clientId);
		ClientRegistration client = null;
		if (element != null) {
			client = (ClientRegistration) element.getObjectValue();
		}

		if(Boolean.getBoolean("watt.server.oauth.authCode.useCacheAndDB")) {
			try {
				client = this.getCacheLoader().getClientRegbyId(clientId);
			} catch (Exception e) {
				Server.logError(e);
			}
		}
		return client;
	}
	
	/**
	 * Wraps Ehcache.putWithWriter so that a failing writer does not leave the new element in the
	 * cache. The previous element is put back, or the key is removed if there was none, and the
	 * CacheException is rethrown. It returns true only on success; on failure it throws rather
	 * than returning false. Example: key c1 holds A, putting B fails in the writer, and c1 holds A
	 * again.
	 */
	private boolean putWithWriter(Ehcache cache, String key, final Element element) {
		boolean success = false;
		// Captured before the write so that the earlier state can be restored.
		Element prevElement = cache.get(key);
		try {
			cache.putWithWriter(element);
			success = true;
		} catch (CacheException ce) {
			if (prevElement != null) {
				// Restoration uses plain put and remove, so the writer is not called a second
				// time.
				cache.put(prevElement);
			} else {
				cache.remove(key);
			}
			throw ce;
		}
		return success;
	}
	
	/**
	 * Calls the writer's delete only when the key is present, so a missing key returns false
	 * without touching the writer. If the writer throws, the element read beforehand is put back
	 * and the exception is rethrown.
	 */
	private boolean removeWithWriter(final Ehcache cache, final String key) {
		boolean success = false;
		Element element = cache.get(key);
		if(element != null) {
			try {
				cache.removeWithWriter(key);
				success = true;
			} catch (CacheException ce) {
				cache.put(element);
				throw ce;
			}
		}
		return success;
	}

	@Override
	public void storeClientRegistration(String clientId,
			ClientRegistration clientRegData) {
		Ehcache cache = getCacheHelper().getClientRegistrationCache();
		Element element = new Element(clientId, clientRegData);
		// setUpdate(true) runs only after a successful write. A writer failure propagates as a
		// CacheException, with the previous cache entry restored.
		if(putWithWriter(cache, clientId, element)) {
			clientRegData.setUpdate(true);
		}
	}

	@Override
	public void removeClientRegistration(String clientId) throws Exception {
		// The registration is removed through the writer first. If that throws, the client is
		// never queued, and its tokens stay cached.
		removeWithWriter(getCacheHelper().getClientRegistrationCache(), clientId);
		// tokens of the removed client are cleaned up in the background
		clientsToBeRemoved.add(clientId);
		// Starts a remover thread only if none is alive. A running thread rechecks the queue after
		// each pass over it.
		checkAndStartClientTokensRemoverThread();
	}

	/**
	 * Lists all the client registrations
	 * 
	 * @return IData[]
	 */
	@Override
	public IData[] listClientRegistrations() {
		// re-load client cache if the useCacheAndDB config property is enabled
		try {
			// With useCacheAndDB, the client cache is emptied and refilled first. A reload failure
			// is logged, and the listing continues over whatever the cache holds then.
			reloadClientCache();
		} catch (Exception e) {
			JournalLogger.logError(9999, 10,
					BundleUtil.getString(oauthErrorBundle, "ISS.0010.9058", "clientCache",
							"listClientRegistrations()"));
		}

		List<IData> clients = null;
		Ehcache cache = getCacheHelper().getClientRegistrationCache();
		// getCacheKeys gives an empty list for a null cache. In that case the loop is skipped, and
		// an empty array is returned rather than null.
		List<String> keys = getCacheKeys(cache);
		if (!keys.isEmpty()) {
			clients = new ArrayList<IData>(keys.size());
			for (String key : keys) {
				Element element = cache.get(key);
				IDataMap map = new IDataMap();
				ClientRegistration reg = (ClientRegistration) element.getObjectValue();
				reg.getAsMap(map);
				clients.add(map.getIData());
			}
		}

		if (clients != null) {
			IData[] clientsArray = new IData[clients.size()];
			return clients.toArray(clientsArray);
		}
		return new IData[0];
	}

	@Override
	public ClientRegistration getClientRegUsingClientName(String clientName, String version) {
		// Scans every cached registration for the first one whose name and version both match.
		// When useCacheAndDB is true, the loader's answer replaces the scan result, including a
		// null answer. If the loader throws, the scan result stands.
		ClientRegistration reg = null;
		String clientId = null;
		Ehcache cache = getCacheHelper().getClientRegistrationCache();
		List<String> keys = getCacheKeys(cache);
		if (keys.size() > 0) {
			for (String key : keys) {
				Element element = cache.get(key);
				ClientRegistration registration = (ClientRegistration) element.getObjectValue();
				// Both fields compare ignoring case. The loop stops at the first hit, so with
				// duplicates the key order from getKeys decides which registration is returned.
				if (registration.getName().equalsIgnoreCase(clientName)
						&& registration.getVersion().equalsIgnoreCase(version)) {
					reg = registration;
					break;
				}
			}
		}

		if(Boolean.getBoolean("watt.server.oauth.authCode.useCacheAndDB")) {
			try {
				reg = getCacheLoader().getClientRegUsingClientName(clientName, version);
				if(reg == null && clientId != null)
					cache.remove(clientId);
			} catch (Exception e) {
				Server.logError(e);
			}
		}

		return reg;
	}

	@Override
	public AuthCode getAuthCode(String authCodeId) {
		// Follows the pattern of getClientRegistration: with useCacheAndDB, the loader's lookup by
		// code overrides the cached code, and a loader exception falls back to the cached value.
		Ehcache cache = getCacheHelper().getAuthCodeCache();
		Element element = cache.get(authCodeId);
		AuthCode authCode = null;
		if (element != null) {
			authCode = (AuthCode) element.getObjectValue();
		}

		if(Boolean.getBoolean("watt.server.oauth.authCode.useCacheAndDB")) {
			try {
				authCode = getCacheLoader().getAuthCodeInfobyCode(authCodeId);
			} catch (Exception e) {
				Server.logError(e);
			}
		}
		return authCode;
	}
	

	@Override
	public void storeAuthCode(String authCodeId, AuthCode authCodeInfo) {
		Ehcache cache = getCacheHelper().getAuthCodeCache();
		Element element = new Element(authCodeId, authCodeInfo);
		// The entry expires after the global auth code lifetime from OAuthUtil, which Ehcache
		// treats as seconds to live.
		element.setTimeToLive(OAuthUtil.getGlobalAuthCodeLifetime());
		// Only with useCacheAndDB does the store go through the AuthorizationCodeWriter registered
		// in registerWriters; otherwise that writer is bypassed.
		if(Boolean.getBoolean("watt.server.oauth.authCode.useCacheAndDB")) {
			putWithWriter(cache, authCodeId, element);
		}
		else
			cache.put(element);
	}

	@Override
	public void removeAuthCode(String authCodeId) {
		Ehcache cache = getCacheHelper().getAuthCodeCache();
		// Mirrors storeAuthCode: the writer's delete is called only when useCacheAndDB is true.
		if(Boolean.getBoolean("watt.server.oauth.authCode.useCacheAndDB")) {
			removeWithWriter(cache, authCodeId);
		}else
		cache.remove(authCodeId);
	}
	
	@Override
	public PKCEData getPKCEData(String client_id) {
		// PKCE data is kept only in the PKCE cache, which has no writer. It is keyed by
		// PKCEData.makePKCEKey(client_id), so get, store and remove all agree on the key for a
		// client.
		Ehcache cache = getCacheHelper().getPKCECache();
		String key = PKCEData.makePKCEKey(client_id);
		Element element = cache.get(key);
		PKCEData data = null;
		if (element != null) {
			data = (PKCEData) element.getObjectValue();
		}		
		return data;
	}

	@Override
	public void storePKCEData(String client_id, PKCEData pkceData) {
		Ehcache cache = getCacheHelper().getPKCECache();
		String key = PKCEData.makePKCEKey(client_id);
		Element element = new Element(key, pkceData);
		// Uses the auth code lifetime as the TTL, so PKCE data expires on the same schedule as an
		// authorization code stored at the same time.
		element.setTimeToLive(OAuthUtil.getGlobalAuthCodeLifetime());
		cache.put(element);
	}

	@Override
	public void removePKCEData(String client_id) {
		Ehcache cache = getCacheHelper().getPKCECache();
		String key = PKCEData.makePKCEKey(client_id);
		cache.remove(key);
	}

	// Removes all the tokens for given authorization code
	@Override
	public void removeAllTokensForAuthCode(String authCode) throws Exception {
		Ehcache tokenCache = getCacheHelper().getTokenCache();
		Ehcache refreshTokenCache = getCacheHelper().getRefreshTokenCache();
		Ehcache accessTokenCache = getCacheHelper().getAccessTokenCache();
		
		// A null or empty authCode returns before anything is removed. The three cache references
		// above are fetched even in that case.
		if (Strings.isEmpty(authCode))
			return;
	
		// With useCacheAndDB, the persistor's tokens for the code drive the deletion. Otherwise
		// the token cache is scanned, and removeToken handles each match.
		if(Boolean.getBoolean("watt.server.oauth.authCode.useCacheAndDB")) {	
			 List<Token> tokens = getPersistor().getTokenByAuthCode(authCode);
			 // No persisted tokens: only clear the matching cache entries
			 if(tokens.size() == 0) {
				// Each cached token whose auth code matches is dropped together with its access
				// and refresh entries. Plain remove is used, so no writer is called.
				List<String> keys = getCacheKeys(tokenCache);
				if (!keys.isEmpty()) {
					for (String key : keys) {
						Element element = tokenCache.get(key);
						Token cacheToken = (Token) element.getObjectValue();
						if (authCode.equals(cacheToken.getAuthCode())) {
							tokenCache.remove(cacheToken.getTokenId());
							if (accessTokenCache.get(cacheToken.getAccessTokenId()) != null)
								accessTokenCache.remove(cacheToken.getAccessTokenId());
							if (refreshTokenCache.get(cacheToken.getRefreshTokenId()) != null)
								refreshTokenCache.remove(cacheToken.getRefreshTokenId());
						}
					}
				}
			}
			else {
				// For each persisted token, any persisted refresh or access token is first put
				// into its cache. This way removeRefreshToken and removeAccessToken, which skip
				// absent keys, reach their writers. Then the token entry and the persisted token
				// are deleted. A failure is logged and skips only the rest of that token.
				tokens.forEach(token -> {
					try {
					RefreshToken refreshToken = getPersistor().getRefreshTokenByTokenId(token.getTokenId());
					if(refreshToken != null) {
						refreshTokenCache.put(new Element(refreshToken.getRefreshTokenId(), refreshToken));
						removeRefreshToken(token.getRefreshTokenId());
					}
														
					AccessToken accessToken = getPersistor().getAccessTokenByTokenId(token.getTokenId());
					if(accessToken != null) {
						accessTokenCache.put(new Element(accessToken.getAccessTokenId(), accessToken));
						removeAccessToken(token.getAccessTokenId());
					}
					tokenCache.remove(token.getTokenId());
					getPersistor().deleteToken(token);			
					 		}catch (Exception exception) {
								JournalLogger.logError(9999,10,"Exception caught in removeAllTokensForAuthCode" + exception);
								Server.logError(exception);
							}				
			             });
			}
		}
		else {					
			List<String> keys = getCacheKeys(tokenCache);
			if (!keys.isEmpty()) {
				for (String key : keys) {
					Element element = tokenCache.get(key);
					Token token = (Token) element.getObjectValue();
					if (authCode.equals(token.getAuthCode())) {
						// removeToken deletes the linked refresh and access tokens and the
						// persisted token before dropping the cache entry.
						removeToken(token.getTokenId());
					}
				}
			}			
		}
	}
		
			
	@Override		
	public Token getToken(String tokenId) {	
		// This is a lookup in the token cache only, with no persistor fallback, so an expired or
		// evicted entry returns null.
		Ehcache cache = getCacheHelper().getTokenCache();
		Element element = cache.get(tokenId);
		Token config = null;
		if (element != null) {
			config = (Token) element.getObjectValue();
		}
		return config;
	}


	@Override
	public void storeToken(String tokenId, Token tokenInfo) {
		Ehcache cache = getCacheHelper().getTokenCache();
		Element element = new Element(tokenId, tokenInfo);
		// A negative cache expire time leaves the element on the cache's configured expiry.
		if (tokenInfo.getCacheExpireTime() >= 0)
			element.setTimeToLive(tokenInfo.getCacheExpireTime());
		// The token cache has no writer, so this is a plain put.
		cache.put(element);
	}
	
	@Override
	public void removeToken(String tokenId) throws Exception {
		Ehcache cache = getCacheHelper().getTokenCache();	
		// When the token is cached, its refresh and access tokens are removed through their
		// writers before the token itself is deleted from the persistor. When it is not cached,
		// the persistor deletes by id instead. In both cases the cache entry is removed last.
		Token token = getToken(tokenId);
		if(token != null) {
			removeRefreshToken(token.getRefreshTokenId());
			removeAccessToken(token.getAccessTokenId());
			getPersistor().deleteToken(token);
		}else {
			  getPersistor().deleteTokenUsingId().apply(tokenId);
		}
		cache.remove(tokenId);
	}

	@Override
	public AccessToken getAccessToken(String accessTokenId) {
		// With useCacheAndDB, the persistor's lazy loader is asked first. If it finds nothing but
		// the cache still holds the id, the cached access token is removed, along with the token
		// and refresh entries of its base token, so the final lookup returns null. The returned
		// value is always read from the access token cache at the end.
		Ehcache accessTokenCache = getCacheHelper().getAccessTokenCache();
		
		if(Boolean.getBoolean("watt.server.oauth.authCode.useCacheAndDB")) {
			Ehcache tokenCache = getCacheHelper().getTokenCache();
			Ehcache refreshTokenCache = getCacheHelper().getRefreshTokenCache();
			AccessToken accessToken = null;
			Token tokenInfo = null;
	    try {
	    	 // A token found in the persistor does not change the cache. Only the not-found case
	    	 // evicts entries.
	    	 accessToken = (AccessToken) getPersistor().getLazyAccessTokenLoader().apply(accessTokenId);
	    	 if(accessToken == null) {
					if(accessTokenCache.get(accessTokenId) != null)
					{
						// Not persisted any more: drop the stale cache entries
						accessToken = (AccessToken) accessTokenCache.get(accessTokenId).getObjectValue();
						if(accessToken != null) {
							tokenInfo = accessToken.getBaseToken();
							accessTokenCache.remove(accessTokenId);
						}
						if(tokenInfo != null) {
							if(tokenCache.get(tokenInfo.getTokenId()) != null)
								tokenCache.remove(tokenInfo.getTokenId());
							if(refreshTokenCache.get(tokenInfo.getRefreshTokenId()) != null)
								refreshTokenCache.remove(tokenInfo.getRefreshTokenId());
						}
					}
		    	 }
	    	
	    }catch (Exception e) {
	    	//Cache objects will not be deleted.
			JournalLogger.logError(9999,10,BundleUtil.getString(oauthErrorBundle, "ISS.0010.9061", e.getMessage()));	
			Server.logError(e);
		}
	  }
		
		Element element = accessTokenCache.get(accessTokenId);
		AccessToken config = null;
		if (element != null) {
			config = (AccessToken) element.getObjectValue();
		}
		return config;
	}

	@Override
	public void storeAccessToken(String accessTokenId,
			AccessToken accessTokenInfo) {	
		// Links the access token to its base token from the token cache before storing it. A
		// non-negative TTL from getAccessTokenTTL is applied both to this entry and to the base
		// token object as its cache expire time, which is the value storeToken applies when that
		// token is stored.
		Token token = getToken(accessTokenInfo.getTokenId());
		accessTokenInfo.setBaseToken(token);
		Ehcache cache = getCacheHelper().getAccessTokenCache();
		Element element = new Element(accessTokenId, accessTokenInfo);
		int ttl = getAccessTokenTTL(accessTokenInfo);
		if (ttl >= 0) {
			element.setTimeToLive(ttl);
			token.setCacheExpireTime(ttl);
		}
		// The AccessTokenWriter runs here, and setUpdate follows only a successful write.
		if(putWithWriter(cache, accessTokenId, element)) {
			accessTokenInfo.setUpdate(true);
		}  
	}

	@Override
	public void putAccessTokenToCache(String accessTokenId, AccessToken accessTokenInfo) {
		// Same TTL rule as storeAccessToken, but a plain put: no writer call, no base token link
		// and no update flag.
		Ehcache cache = getCacheHelper().getAccessTokenCache();
		Element element = new Element(accessTokenId, accessTokenInfo);
		int ttl = getAccessTokenTTL(accessTokenInfo);
		if (ttl >= 0)
			element.setTimeToLive(ttl);
		cache.put(element);
	}

	/**
	 * Checks if the given scopeName exists in any of the clients
	 * 
	 * @return boolean
	 */
	@Override
	public boolean isScopeInUse(String scopeName) {

		// re-load client cache if the useCacheAndDB config property is enabled
		try {
			// Reloads clients when useCacheAndDB is true; a failure is logged, and the current
			// cache is checked anyway. It returns true at the first registration listing scopeName
			// (compared case-sensitively) and skips registrations whose scopes are null.
			reloadClientCache();
		} catch (Exception e) {
			JournalLogger.logError(9999, 10,
					BundleUtil.getString(oauthErrorBundle, "ISS.0010.9058", "clientcache", "isScopeInUse()"));
		}

		Ehcache cache = getCacheHelper().getClientRegistrationCache();
		List<String> keys = getCacheKeys(cache);
		if (keys.isEmpty())
			return false;
		for (String key : keys) {
			Element element = cache.get(key);
			ClientRegistration reg = (ClientRegistration) element.getObjectValue();
			String[] scopes = reg.getScopes();
			if (scopes != null) {
				for (String scope : scopes) {
					if (scopeName.equals(scope)) {
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void removeAccessToken(String accessTokenId) {
		Ehcache cache = getCacheHelper().getAccessTokenCache();
		// Goes through the writer registered on the access token cache. An id that is not cached
		// is a no-op.
		removeWithWriter(cache, accessTokenId);
	}
	
	@Override
	public void removeAccessToken(AccessToken accessToken, boolean isCalledFromWriter) throws Exception {
		// Called directly, this method only routes to removeAccessToken(String), whose cache
		// removal triggers the writer. Called from the writer, it performs the persistor delete.
		if(accessToken == null)  return;
		if(!isCalledFromWriter) {
			removeAccessToken(accessToken.getAccessTokenId());
			return;
		}
		Token token = accessToken.getBaseToken();
		boolean deleteToken = false;
		// The base token is deleted with the access token only when the access token was not
		// replaced, the base token has no refresh token, and the base token still points at this
		// access token id. Example: a base token with an empty refresh id and access id a1, when
		// a1 is deleted, gives deleteToken true; the same token with refresh id r1 gives false.
		if (token != null && accessToken.isReplaced() == false && 
				Strings.isEmpty(token.getRefreshTokenId()) 
				&& accessToken.getAccessTokenId().equals(token.getAccessTokenId())) {
			deleteToken = true;
		}
		getPersistor().deleteAccessToken(accessToken, deleteToken);
		if (!isCalledFromWriter && token != null) {
			Ehcache cache = getCacheHelper().getTokenCache();
			cache.remove(token.getTokenId());
		}
	}
	
	@Override
	public boolean removeAccessTokenUsingId(String accessTokenId) throws Exception {
		// Before the persistor deletes by id, the cached base token is adjusted. It is dropped
		// when it has no refresh token; otherwise it is kept with its access token id cleared.
		// Cache-side errors are logged at trace level and never stop the persistor delete, whose
		// Boolean result is returned. The access token's own cache entry is not removed here.
		Ehcache accessTokCache = getCacheHelper().getAccessTokenCache();
		try {

			Element element = accessTokCache.get(accessTokenId);
			// The instanceof checks skip the cache step for entries of another type, instead of
			// failing on a cast.
			if (element != null && element.getObjectValue() != null
					&& (element.getObjectValue() instanceof AccessToken)) {
				AccessToken accessToken = (AccessToken) element.getObjectValue();
				if (accessToken != null && accessToken.getTokenId() != null) {
					Ehcache tokenCache = getCacheHelper().getTokenCache();
					Element element2 = tokenCache.get(accessToken.getTokenId());
					if (element2 != null && element2.getObjectValue() != null
							&& (element2.getObjectValue() instanceof Token)) {
						Token token = (Token) element2.getObjectValue();
						if (Strings.isEmpty(token.getRefreshTokenId())) {
							tokenCache.remove(token.getTokenId());
							JournalLogger.logDebugPlus(9999, 10,
									"Removed token " + token.getTokenId() + " associated with access token "
											+ accessTokenId + " because it does not have any refresh token.");
						} else {
							token.setAccessTokenId(null);							
							JournalLogger.logDebugPlus(9999, 10,
									"Not removing token " + token.getTokenId() + " associated with access token "
											+ accessTokenId + " because it has refresh token "
											+ token.getRefreshTokenId());
						}
					}
				}
			}
		} catch (Exception e) {
			//Ignore to delete Access Token from DB
			logExceptionAtTraceLevel(e);
		}
		return (Boolean) getPersistor().deleteAccessTokenUsingId().apply(accessTokenId);
	}

	@Override
	public void removeRefreshToken(RefreshToken refreshToken) throws Exception {
		// Deletes from the persistor synchronously. It then looks up the cached token under the
		// refresh token's token id on a background thread and clears its refresh id, and a second
		// thread stores the updated token. The caller returns without waiting for either thread,
		// so for a short time the token cache can still show the refresh id.
		if(refreshToken == null)  return;
		final String refreshTokenId = refreshToken.getTokenId();
		getPersistor().deleteRefreshToken(refreshToken);
		
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				final Token token = getToken(refreshTokenId);
				if (token != null) {
					if (token.getRefreshTokenId() != null) {
						token.setRefreshTokenId(null);
						
						new Thread(new Runnable() {
							
							@Override
							public void run() {
								// storeToken re-puts the same object and reapplies its cache
								// expire time as the TTL.
								storeToken(token.getTokenId(), token);
								
							}
						}).start();
					}
				}				
			}
		}).start();
	}

	@Override
	public RefreshToken getRefreshToken(String refreshTokenId) {
		// This is a cache-only lookup; unlike getAccessToken, there is no persistor check.
		Ehcache cache = getCacheHelper().getRefreshTokenCache();

		Element element = cache.get(refreshTokenId);
		RefreshToken config = null;
		if (element != null) {
			config = (RefreshToken) element.getObjectValue();
		}
		return config;
	}

	@Override
	public void storeRefreshToken(String refreshTokenId,
			RefreshToken refreshTokenInfo) {	
		Ehcache cache = getCacheHelper().getRefreshTokenCache();
		Element element = new Element(refreshTokenId, refreshTokenInfo);
		// A negative expire time keeps the cache's configured expiry, as in storeToken.
		if (refreshTokenInfo.getCacheExpireTime() >= 0)
			element.setTimeToLive(refreshTokenInfo.getCacheExpireTime());
		
		// The RefreshTokenWriter runs here. A failure restores the previous entry and throws
		// before setUpdate.
		if(putWithWriter(cache, refreshTokenId, element)) {
			refreshTokenInfo.setUpdate(true);
		}
	}

	@Override
	public void removeRefreshToken(String refreshTokenId) {
		Ehcache cache = getCacheHelper().getRefreshTokenCache();
		// Writer-backed removal; ids that are not cached skip the writer.
		removeWithWriter(cache, refreshTokenId);
	}

	@Override
	public void storeScopeMapping(String scopeName, Scope scope) {
		Ehcache cache = getCacheHelper().getScopeCache();
		Element element = new Element(scopeName, scope);
		// The ScopeDataWriter runs on this put, and the scope is flagged as updated only after it
		// succeeds.
		if(putWithWriter(cache, scopeName, element)) {
			scope.setUpdate(true);
		}
	}

	@Override
	public Scope getScopeMapping(String scopeName) {
		// A null scope cache is tolerated. As with client registrations, useCacheAndDB makes the
		// loader's answer override the cached one, null included; a loader failure is logged, and
		// the cached value is kept.
		Ehcache cache = getCacheHelper().getScopeCache();
		Scope scope = null;
		if (cache != null) {
			Element element = cache.get(scopeName);
			if (element != null) {
				scope = (Scope) element.getObjectValue();
			}
		}

		if(Boolean.getBoolean("watt.server.oauth.authCode.useCacheAndDB")) {
			try {
				scope = this.getCacheLoader().getScopeMappingbyName(scopeName);
			} catch (Exception e) {
				Server.logError(e);
			}
		}
		return scope;
	}

	/**
	 * Removes the given scope mapping
	 * 
	 * @param scopeName
	 */

	@Override
	public void removeScopeMapping(String scopeName) {

		// When useCacheAndDB is true and the scope is not cached, the loader is asked for it
		// first, and its return value is discarded. The removal below reaches the writer only if
		// the scope is in the cache by then.
		if (Boolean.getBoolean("watt.server.oauth.authCode.useCacheAndDB")
				&& getCacheHelper().getScopeCache().get(scopeName) == null) {
			try {
				this.getCacheLoader().getScopeMappingbyName(scopeName);
			} catch (Exception e) {
				Server.logError(e);
			}
		}

		Ehcache cache = getCacheHelper().getScopeCache();
		removeWithWriter(cache, scopeName);
	}

	/**
	 * Lists all the scope mappings
	 * 
	 * @return List<Scope>
	 */

	@Override
	public List<Scope> listScopeMappings() {
		try {
			// A reload failure is logged and the listing proceeds. The method returns null, not an
			// empty list, when the scope cache is null or has no keys.
			reloadScopeCache();
		} catch (Exception e) {
			JournalLogger.logError(9999, 10,
					BundleUtil.getString(oauthErrorBundle, "ISS.0010.9058", "scopecache", "listScopeMappings()"));
		}

		List<Scope> scopes = null;
		Ehcache cache = getCacheHelper().getScopeCache();
		List<String> keys = getCacheKeys(cache);
		if (keys.size() > 0) {
			scopes = new ArrayList<Scope>(keys.size());
			for (String key : keys) {
				Element element = cache.get(key);
				scopes.add((Scope) element.getObjectValue());
			}
		}
		return scopes;
	}

	@Override
	public void removeAllScopeMappings() {

		try {
			// Each key is removed through removeScopeMapping, so every deletion goes through the
			// scope writer. A writer failure throws a CacheException that stops the loop partway.
			reloadScopeCache();
		} catch (Exception e) {
			JournalLogger.logError(9999, 10,
					BundleUtil.getString(oauthErrorBundle, "ISS.0010.9058", "scopecache", "removeAllScopeMappings()"));
		}

		Ehcache cache = getCacheHelper().getScopeCache();
		List<String> keys = getCacheKeys(cache);
		if (keys.size() > 0) {
			for (String key : keys) {
				Element element = cache.get(key);
				removeScopeMapping((String) element.getObjectKey());
			}
		}
	}
		
	@Override
	public void removeAllTokens() throws Exception {
		// The persistor delete runs first. If it throws, the caches are left untouched; otherwise
		// the refresh, access and token caches are emptied.
		getPersistor().deleteAllTokens();
		
		getCacheHelper().getRefreshTokenCache().removeAll();
		getCacheHelper().getAccessTokenCache().removeAll();
		getCacheHelper().getTokenCache().removeAll();
		
	}
		
	/**
	 * Lists the access tokens, refresh tokens along with their relevant information 
	 * for a given client id. If no client id is provided, then all the tokens
	 * issued for all client registrations are are returned.
	 * 
	 * @param clientId - The id of the client application
	 * @return IData[]
	 */
	@Override
	public IData[] listTokens(String clientId) {
		// filterByClient is false for a null or empty clientId, and then tokens of every client
		// are listed.
		boolean filterByClient = !Strings.isEmpty(clientId);

		List<IData> tokens = null;
		List<String> tokensToCleanup = new ArrayList<String>();
		// The row cap comes from a system property (default 10000). The fromDB property switches
		// to the persistor listing, which returns an empty array when it yields nothing or fails.
		int listTokensLimit = Integer.getInteger("watt.server.oauth.listtokens.maxRows", 10000);	
		boolean listFromDB = Boolean.getBoolean("watt.server.oauth.listtokens.fromDB");
		if(listFromDB) {
			ArrayList<IData> dbtokens = null;
			try {
				dbtokens = listTokensFromPersistor(listTokensLimit, clientId);
			} catch (Exception e) {
				logExceptionAtTraceLevel(e);
			}
			if(dbtokens != null && dbtokens.size() > 0)
			{
				IData[] tokensArray = new IData[dbtokens.size()];
				return (IData[]) dbtokens.toArray(tokensArray);
			}		
			return new IData[0];
		}
		
		
		Ehcache tokenCache = getCacheHelper().getTokenCache();

		// Eviction defaults to on, so expired access, refresh and token entries are dropped before
		// the scan starts.
		boolean evictExpired = Config.getBooleanProperty(true, "watt.server.oauth.listtokens.evictExpired");

		int tokenCount = 0;
		if (evictExpired) {
			Ehcache accessTokenCache = getCacheHelper().getAccessTokenCache();
			accessTokenCache.evictExpiredElements();

			Ehcache refreshTokenCache = getCacheHelper().getRefreshTokenCache();
			refreshTokenCache.evictExpiredElements();

			tokenCache.evictExpiredElements();
		}

		ClientRegistration clientReg = null;
		List<String> keys = getCacheKeys(tokenCache);
		if (keys.size() > 0) {
			tokens = new ArrayList<IData>(keys.size());
		}
		for (String key : keys) {
			Element element = tokenCache.get(key);
			if (element == null)
				continue;
			IDataMap map = new IDataMap();

			Token token = (Token) element.getObjectValue();
			if (token != null) {
				if (filterByClient && !clientId.equals(token.getClientId())) {
					continue;
				}
				token.getAsMap(map);
			}
			// Each row is enriched from its refresh and access tokens, and a missing one has its
			// id key removed from the map. With useCacheAndDB, getAccessToken may also drop stale
			// cache entries during this scan.
			RefreshToken refreshToken = getRefreshToken(token.getRefreshTokenId());
			if (refreshToken != null) {
				refreshToken.getAsMap(map);
			} else {
				map.remove("refresh_token_id");
			}

			AccessToken accessToken = getAccessToken(token.getAccessTokenId());
			if (accessToken != null) {
				accessToken.getAsMap(map);
			} else {
				map.remove("access_token_id");
			}

			// A token whose client registration is gone is queued for removal after the scan. A
			// token with neither an access nor a refresh token is skipped but stays in the cache.
			clientReg = getClientRegistration(token.getClientId());
			if (clientReg == null) {
				tokensToCleanup.add(key);
				continue;
			}else {
				// Skip tokens that have neither an access nor a refresh token
				if(accessToken == null && refreshToken == null) continue;
			}
			map.put("client_name", clientReg.getName());
			map.put("client_version", clientReg.getVersion());

			tokens.add(map.getIData());
			if(tokenCount++ > listTokensLimit)
				break;
		}
		// Cleanup uses plain remove on the token cache only, so any access or refresh entries of
		// those tokens remain.
		for (String key1 : tokensToCleanup) {
			tokenCache.remove(key1);
		}
		// Returns null when the token cache had no keys, and an empty array when keys existed but
		// none qualified.
		if (tokens != null) {
			IData[] array = new IData[tokens.size()];
			return (IData[]) tokens.toArray(array);
		}
		return null;
	}

	/**
	 * Lists the access tokens for a given client id. If no client id is provided,
	 * then all the access tokens issued for all client registrations are are
	 * returned.
	 * 
	 * @param clientId The id of the client registration
	 * @return IData[]
	 */
	@Override
	public IData[] listAccessTokens(String clientId) {
		// The default cap is 1000 and is passed only to the persistor listing, which returns an
		// empty array on no rows or failure. On the cache path, expired entries are evicted first.
		// Access tokens without a cached base token are removed from the access token cache after
		// the scan, and null is returned when the cache has no keys.
		List<IData> tokens = null;
		List<String> tokensToCleanup = new ArrayList<String>();
		boolean filterByClient = !Strings.isEmpty(clientId);
		int maxrows = Integer.getInteger("watt.server.oauth.listaccesstokens.maxRows", 1000);
		boolean listFromDB = Boolean.getBoolean("watt.server.oauth.listaccesstokens.fromDB");
		
		if(listFromDB) {
			ArrayList<IData> accessTokens = null;
			try {
				accessTokens = listAccessTokensFromPersistor(maxrows, clientId);
			} catch (Exception e) {
				logExceptionAtTraceLevel(e);
			}
			if(accessTokens != null && accessTokens.size() > 0)
			{
				IData[] tokensArray = new IData[accessTokens.size()];
				return (IData[]) accessTokens.toArray(tokensArray);
			}
			return new IData[0];
		}
				
		Ehcache cache = getCacheHelper().getAccessTokenCache();
		cache.evictExpiredElements();

		List<String> keys = getCacheKeys(cache);
		Token token = null;
		ClientRegistration clientReg = null;
		if (!keys.isEmpty()) {
			tokens = new ArrayList<IData>(keys.size());
			for (String key : keys) {
				Element element = cache.get(key);
				if (element == null)
					continue;
				IDataMap map = new IDataMap();
				AccessToken accessToken = (AccessToken) element.getObjectValue();
				token = getToken(accessToken.getTokenId());
				if (token == null) {
					tokensToCleanup.add(key);
					continue;
				}
				if (filterByClient && !clientId.equals(token.getClientId())) {
					continue;
				}
				clientReg = getClientRegistration(token.getClientId());
				accessToken.getAsMap(map);
				map.put("client_name", clientReg.getName());
				map.put("client_version", clientReg.getVersion());
				tokens.add(map.getIData());
			}
			for (String key : tokensToCleanup) {
				cache.remove(key);
			}
		}
		if (tokens != null) {
			IData[] clientsArray = new IData[tokens.size()];
			return tokens.toArray(clientsArray);
		}
		return null;
	}

	/**
	 * Lists the refresh tokens for a given client id. If no client id is provided,
	 * then all the refresh tokens issued for all client registrations are are
	 * returned.
	 * 
	 * @param clientId The id of the client registration
	 * @return IData[]
	 */
	@Override
	public IData[] listRefreshTokens(String clientId) {
		// Same shape as listAccessTokens over the refresh token cache, except that the persistor
		// path returns null, not an empty array, when it yields nothing or fails.
		List<IData> tokens = null;
		List<String> tokensToCleanup = new ArrayList<String>();
		boolean filterByClient = !Strings.isEmpty(clientId);
		int maxrows = Integer.getInteger("watt.server.oauth.listrefreshtokens.maxRows", 1000);
			boolean listFromDB = Boolean.getBoolean("watt.server.oauth.listrefreshtokens.fromDB");
		if(listFromDB) {
			ArrayList<IData> refreshTokens = null;
			try {
				refreshTokens = listRefreshTokensFromPersistor(maxrows, clientId);
			} catch (Exception e) {
				logExceptionAtTraceLevel(e);
			}
			if(refreshTokens != null && refreshTokens.size() > 0)
			{
				IData[] tokensArray = new IData[refreshTokens.size()];
				return (IData[]) refreshTokens.toArray(tokensArray);
			}		
			return null;
		}
		
		Ehcache cache = getCacheHelper().getRefreshTokenCache();
		cache.evictExpiredElements();

		List<String> keys = getCacheKeys(cache);
		Token token = null;
		ClientRegistration clientReg = null;
		if (!keys.isEmpty()) {
			tokens = new ArrayList<IData>(keys.size());
			for (String key : keys) {
				Element element = cache.get(key);
				IDataMap map = new IDataMap();

				RefreshToken refreshToken = (RefreshToken) element.getObjectValue();
				token = getToken(refreshToken.getTokenId());
				if (token == null) {
					tokensToCleanup.add(key);
					continue;
				}
				if (filterByClient && !clientId.equals(token.getClientId())) {
					continue;
				}
				clientReg = getClientRegistration(token.getClientId());
				refreshToken.getAsMap(map);
				map.put("client_name", clientReg.getName());
				map.put("client_version", clientReg.getVersion());
				tokens.add(map.getIData());
			}
			for (String key : tokensToCleanup) {
				cache.remove(key);
			}
		}
		if (tokens != null) {
			IData[] clientsArray = new IData[tokens.size()];
			return tokens.toArray(clientsArray);
		}
		return null;
	}
	
	/**
	 * Rows are collected inside the persistor's callback as each refresh token is handed to
	 * process. Once the list size exceeds maxrows, every later callback returns at once; because
	 * the test is size() > maxrows, up to maxrows + 1 rows are kept. Example: with maxrows 2, rows
	 * are added until the size reaches 3.
	 */
	private ArrayList<IData> listRefreshTokensFromPersistor(final int maxrows, final String clientId) throws Exception {
		ArrayList<IData> refreshTokens = new ArrayList<IData>();
		final boolean filterByClient = !Strings.isEmpty(clientId);	
		
		getPersistor().loadRefreshToken(new CacheCallbackHandler<RefreshToken>() {
					
			@Override
			public void process(RefreshToken refreshToken) {
				if(refreshTokens.size() > maxrows) return;
			    Token token = null;
				try {
					// Base tokens come from the persistor's lazy loader, not from the token cache.
					// A lookup failure or a missing token skips the row.
					token = (Token) getPersistor().getLazyTokenLoader().apply(refreshToken.getTokenId());
				} catch (Exception e) {
					logExceptionAtTraceLevel(e);
				}
				if (token == null)	{
					return;
				}
					
				if (filterByClient && !clientId.equals(token.getClientId())) {
					return;
				}
				IDataMap map = new IDataMap();
					
				//get the client name and version
				ClientRegistration clientReg = getClientRegistration(token.getClientId());
				refreshToken.getAsMap(map);
				map.put("client_name", clientReg.getName());
				map.put("client_version", clientReg.getVersion());
				refreshTokens.add(map.getIData());
			}
		});
		return refreshTokens;
	}
	
	
	/**
	 * Access token counterpart of listRefreshTokensFromPersistor, with the same maxrows + 1 cap,
	 * lazy base token lookup and client filter.
	 */
	private ArrayList<IData> listAccessTokensFromPersistor(final int maxrows, final String clientId) throws Exception {
		ArrayList<IData> accessTokens = new ArrayList<IData>();
		final boolean filterByClient = !Strings.isEmpty(clientId);	
		
		getPersistor().loadAccessToken(new CacheCallbackHandler<AccessToken>() {
					
			@Override
			public void process(AccessToken accessToken) {
				if(accessTokens.size() > maxrows) return;
			    Token token = null;
				try {
					token = (Token) getPersistor().getLazyTokenLoader().apply(accessToken.getTokenId());
				} catch (Exception e) {
					logExceptionAtTraceLevel(e);
				}
				if (token == null){
					return;
				}
					
				if (filterByClient && !clientId.equals(token.getClientId())) {
					return;
				}
				IDataMap map = new IDataMap();
					
				ClientRegistration clientReg = getClientRegistration(token.getClientId());
				accessToken.getAsMap(map);
				map.put("client_name", clientReg.getName());
				map.put("client_version", clientReg.getVersion());
				accessTokens.add(map.getIData());
			}
		});
		return accessTokens;
	}
	
	/**
	 * Builds one row per persisted token and fills the refresh and access fields through the
	 * persistor's lazy loaders. The id key of a token that cannot be found is removed. Tokens
	 * whose client registration is not found are logged at debug level and left out of the result.
	 */
	private ArrayList<IData> listTokensFromPersistor(final int maxrows, final String clientId) throws Exception {
		ArrayList<IData> tokens = new ArrayList<IData>();
		final boolean filterByClient = !Strings.isEmpty(clientId);		
		
		getPersistor().loadTokens(new CacheCallbackHandler<Token>() {
					
		@Override
		public void process(Token token) {
			if(tokens.size() > maxrows) return;
			if (filterByClient && !clientId.equals(token.getClientId())) {
				return;
			}
				
			IDataMap map = new IDataMap();
			token.getAsMap(map);
				
			RefreshToken refreshToken = null;
			try {
				// Null ids skip the loader. A loader failure is logged at trace level and treated
				// as a missing token.
				if(token.getRefreshTokenId() != null)
					refreshToken = (RefreshToken) getPersistor().getLazyRefreshTokenLoader().apply(token.getRefreshTokenId());
			} catch (Exception e) {
				logExceptionAtTraceLevel(e);
			}
			if (refreshToken != null) {
				refreshToken.getAsMap(map);
			} else {
				map.remove("refresh_token_id");
			}
				
			AccessToken accessToken = null;
			try {
				if(token.getAccessTokenId() != null)
					accessToken = (AccessToken) getPersistor().getLazyAccessTokenLoader().apply(token.getAccessTokenId());
			} catch (Exception e) {
				logExceptionAtTraceLevel(e);
			}
			if (accessToken != null) {
				accessToken.getAsMap(map);
			} else {
				map.remove("access_token_id");
			}	
			
			ClientRegistration clientReg = getClientRegistration(token.getClientId());
			if (clientReg != null) {
				map.put("client_name", clientReg.getName());
				map.put("client_version", clientReg.getVersion());
				tokens.add(map.getIData());
				
			}else {
				if(token != null)
					JournalLogger.logDebugPlus(5, 9999, 10,
						"ClientReg object is null for tokenId: "+token.getTokenId()+ "Access TokenId: "+token.getAccessTokenId()+"ClienId associated with this token: "+token.getClientId());
				else
					JournalLogger.logDebugPlus(5, 9999, 10,
							"token is null");
			}
		}						
	});	
		return tokens;
	}
	
	private void setCacheHelper(CacheHelper cacheHelper) {
		this.cacheHelper = cacheHelper;
	}

	public CacheHelper getCacheHelper() {
		return cacheHelper;
	}

	@Override
	public void removeExpiredAuthCodes() throws Exception {
		
		// Expired auth codes are purged in the persistor only; cached codes rely on the TTL set in
		// storeAuthCode.
		getPersistor().removeExpiredAuthorizationCodeInformation();
	}
	
	@Override
	public Long removeExpiredAccessTokens(int maxRows) throws Exception {
		Long removedTokensCount = null;
		JournalLogger.log(9999, 10, 5,
				"Removing expired OAuth access tokens from the secondary storage using persistor.");
		// The persistor's remover returns the count. A null count is logged as 0 but returned as
		// null.
		removedTokensCount = (Long) getPersistor().expiredAccessTokensRemover().apply(maxRows);
		JournalLogger.log(9999, 10, 5, "OAuth persistor removed "
				+ (removedTokensCount != null ? removedTokensCount.toString() : "0") + " access tokens from the secondary storage.");
		return removedTokensCount;
	}

	@Override
	public boolean isScopeAssoctiatedWithToken(String scopeName) {
		// Answered by the persistor alone; no cache is consulted.
		return  getPersistor().isScopeAssoctiatedWithToken(scopeName);
	}

	private List<String> getCacheKeys(Ehcache inCache) {
		// A null cache yields an empty, modifiable list, so callers can loop without null checks.
		return inCache == null ? new ArrayList<String>(): inCache.getKeys();
	}

	private void logExceptionAtTraceLevel(Exception e) {
		// Builds the error text only when JournalLogger reports this trace level as enabled.
		if (JournalLogger.isLogEnabled(10, 9)) {
			JournalLogger.logDebugPlus(5, 9999, 10, "Unexpected OAuth exception : \n" + Server.getErrorText(e));
		}
	}

	/**
	 * A non-static inner thread, so it reads clientsToBeRemoved and this store's caches. It loops
	 * until the queue is empty: each pass walks a snapshot iterator, purges the tokens of each
	 * client, and then removes that id. A Throwable aborts the current pass and is logged, and the
	 * outer loop retries the ids still queued.
	 */
	class ClientTokensRemoverThread extends Thread {
		@Override
		public void run() {
			JournalLogger.logDebugPlus(4, 9999, 10, "OAuth Client tokens remover thread started.");
			while (!clientsToBeRemoved.isEmpty()) {
				try {
					Iterator<String> clientsIterator = clientsToBeRemoved.iterator();
					while (clientsIterator.hasNext()) {
						String clientId = clientsIterator.next();
						JournalLogger.logDebugPlus(4, 9999, 10,
								"OAuth Client tokens remover thread is removing tokens for client_id: " + clientId);
						removeClientTokensFromCache(clientId);
						JournalLogger.logDebugPlus(4, 9999, 10,
								"OAuth Client tokens remover thread finished removing tokens for client_id: " + clientId);
						// The id is removed only after its purge returns. If the purge throws, the
						// id stays queued for the next pass.
						clientsToBeRemoved.remove(clientId);
					}
				} catch (Throwable t) {
					JournalLogger.logInfo(9999, 10,
							"OAuth Client tokens remover thread failed due to exception: " + t.getMessage());
					JournalLogger.logDebugPlus(4, 9998, 10, Server.getErrorText(t));
				}
			}
			JournalLogger.logDebugPlus(4, 9999, 10, "OAuth Client tokens remover thread stopped.");
		}

		private void removeClientTokensFromCache(String clientId) {
			// Collects the client's tokens in one scan of the token cache. It then removes each
			// token's refresh, access and token entries with plain remove, so no writer is called.
			// A failure on one token is logged, and the remaining tokens are still processed.
			Ehcache cache = getCacheHelper().getTokenCache();
			List<String> keys = getCacheKeys(cache);
			
			List<Token> tokens = new ArrayList<Token>();
			if (!keys.isEmpty()) {
				for (String key : keys) {
					Element element = cache.get(key);
					if(element == null) {
						// drop keys whose element is no longer available
						cache.remove(key);
						continue;
					}
					Token token = (Token) element.getObjectValue();
					// Compares case-sensitively. A token from another client, or one whose element
					// vanished, is not collected.
					if (token.getClientId().equals(clientId)) {
						tokens.add(token);
					}
				}
			}
			for (Token token : tokens) {
				try {
					if (!Strings.isEmpty(token.getRefreshTokenId())) {
						getCacheHelper().getRefreshTokenCache().remove(token.getRefreshTokenId());
					}
					if (!Strings.isEmpty(token.getAccessTokenId())) {
						getCacheHelper().getAccessTokenCache().remove(token.getAccessTokenId());
					}
					getCacheHelper().getTokenCache().remove(token.getTokenId());
				} catch (Exception e) {
					JournalLogger.logInfo(9999, 10, "OAuth token remover failed to remove token " + token.getTokenId()
							+ " due to exception: " + e.getMessage());
					JournalLogger.logDebugPlus(4, 9998, 10, Server.getErrorText(e));
				}
			}
		}
	}

	/**
	 * Starts a new named daemon thread, which does not keep the JVM alive, unless the last one
	 * started is still alive.
	 */
	public void checkAndStartClientTokensRemoverThread() {
		if (clientTokensRemoverThread != null && clientTokensRemoverThread.isAlive()) {
			return;
		}
		clientTokensRemoverThread = new ClientTokensRemoverThread();
		clientTokensRemoverThread.setDaemon(true);
		clientTokensRemoverThread.setName("OAuth Client Tokens remover Thread");
		clientTokensRemoverThread.start();
	}
	
	/**
	 * Acts only with useCacheAndDB: it empties the client cache with removeAll and refills it from
	 * the loader. Between the two calls, concurrent readers see an empty cache, and a loader
	 * exception propagates to the caller after the cache was already emptied.
	 */
	private void reloadClientCache() throws Exception {

		if (Boolean.getBoolean("watt.server.oauth.authCode.useCacheAndDB")) {
			Ehcache cache = getCacheHelper().getClientRegistrationCache();
			cache.removeAll();
			this.getCacheLoader().loadClientRegistrations();
		}
	}

	/**
	 * Scope counterpart of reloadClientCache, with the same empty-then-refill order and the same
	 * exposure to a loader exception.
	 */
	private void reloadScopeCache() throws Exception {

		if (Boolean.getBoolean("watt.server.oauth.authCode.useCacheAndDB")) {
			Ehcache cache = getCacheHelper().getScopeCache();
			cache.removeAll();
			this.getCacheLoader().loadScopeData();
		}
	}
}
