/*
 * Defines the OAuth storage contract for client registrations, authorization codes, PKCE data,
 * tokens and scope mappings, and holds the lazily built singleton that serves them. Subclasses
 * supply the cache and persistence operations, while this class picks the implementation, wires a
 * persistor and a cache loader, and adds shared logic on top of the abstract calls. The
 * getXFromAllStores methods fall back from the cache to the persistor or loader when an entry is
 * absent. Client secrets are held in the outbound password manager rather than in the registration
 * objects.
 */
package com.talrero.is.oauth;

import com.talrero.is.data.Persistent;
import com.talrero.is.oauth.cache.OAuthCacheLoader;
import com.talrero.is.oauth.cache.OAuthPersistor;
import com.talrero.is.oauth.cachev2.ConfigStoreV2;
import com.talrero.is.oauth.cachev2.OAuthCacheV2Loader;
import com.talrero.is.oauth.cachev3.ConfigStoreV3;
import com.talrero.is.oauth.cachev3.OAuthCacheV3Loader;
import com.talrero.is.oauth.config.AccessToken;
import com.talrero.is.oauth.config.AuthCode;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.PKCEData;
import com.talrero.is.oauth.config.RefreshToken;
import com.talrero.is.oauth.config.Scope;
import com.talrero.is.oauth.config.Token;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.data.IData;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.security.WmSecureString;

import java.util.List;

public abstract class ConfigStore {

	public static final String CLIENT_NAME = "client_name";
	public static final String CLIENT_VERSION = "client_version";

	/**
	 * Built on the first getInstance call; access is not synchronized, so concurrent first calls
	 * may each build a store.
	 */
	private static ConfigStore instance;
	private OAuthPersistor persistor;
	private OAuthCacheLoader cacheLoader;
	/**
	 * Read once when the class loads; the secret helpers throw IllegalStateException when it is
	 * null.
	 */
	private static PasswordManager _pwMgr = OutboundPasswordManager.getPasswordManager ();

	protected ConfigStore() {

	}

	public void setPersistor(OAuthPersistor inPersistor) {
		if (inPersistor != null) {
			this.persistor = inPersistor;
		}
	}

	public OAuthPersistor getPersistor() {
		return this.persistor;
	}

	public OAuthCacheLoader getCacheLoader() {
		return this.cacheLoader;
	}

	/**
	 * When createStore yields null the failure is logged and null is returned, and because
	 * instance stays null the next call tries again.
	 */
	public static ConfigStore getInstance() {
		if ( instance == null ) {
			instance = createStore();
			if ( instance == null ) {
				JournalLogger.log ( 10, 10, 2 );
			}
		}
		return instance;
	}

	/**
	 * Precedence: a configured custom class name wins, then ConfigStoreV3 when the TC store is
	 * enabled, otherwise ConfigStoreV2. A custom class that cannot be loaded, instantiated or cast
	 * returns null at once, with no fallback to the built-in stores.
	 */
	private static ConfigStore createStore() {

		ConfigStore store = null;
		String customStore = CacheManagerConfig.getKeyCacheCustomConfigStore();
		if ( customStore != null && !customStore.isEmpty()) {

			try {
				@SuppressWarnings({ "rawtypes"})
				Class classz = Class.forName(customStore);
				// The custom class needs a public no-argument constructor and must extend
				// ConfigStore.
				store = (ConfigStore)classz.newInstance();
			} catch(Exception e) {
				return null;
			}
		} else if ( Persistent.isTcStoreEnabled() ) {
			store = new ConfigStoreV3();
		}

		if  (store == null ) {
			store = new ConfigStoreV2();
		}

		return store;
	}

	/**
	 * Uses the persistor held at this point, so setPersistor has to run first. On failure the
	 * error is logged and cacheLoader keeps its earlier value, which is null if no loader was
	 * built before.
	 */
	protected void initLoader() {

		try {
			if ( Persistent.isTcStoreEnabled() ) {
				this.cacheLoader = new OAuthCacheV3Loader(this.persistor);
			}  else {
				this.cacheLoader = new OAuthCacheV2Loader(this.persistor);
			}
		} catch (Exception e2 ) {
			JournalLogger.log ( 11, 10, 2, instance.getClass().getName(), e2 );
		}
	}

	// A scope value containing ':' must match exactly; otherwise it is a prefix
	public boolean resourceInScope(String nsName, String scopeName) throws ServiceException {
		boolean inScope = false;
		Scope scope = getScopeMapping(scopeName);
		if ( scope != null ) {
			String[] values = scope.getValues();
			for (String name : values) {
				// Only a colon after the first character turns on exact matching; a value such as
				// "pub.flow" instead matches any name beginning with it, so "pub.flow:debugLog" is
				// in scope.
				if ( name.indexOf(':') > 0 ) {
					if ( nsName.equals(name) ) {
						inScope = true;
						return inScope;
					}
				} else if ( nsName.startsWith(name) ) {
					inScope = true;
					return inScope;
				}
			}
		}
		return inScope;
	}

	/**
	 * Implementations are expected to call setPersistor and then initLoader so that getCacheLoader
	 * is non-null.
	 */
	public abstract void init() throws Exception;

	public abstract boolean isInitialized();

	public abstract ClientRegistration getClientRegistration(String clientId);

	public abstract void storeClientRegistration(String clientId, ClientRegistration client);

	public abstract void removeClientRegistration(String clientId) throws Exception;

	public abstract IData[] listClientRegistrations();

	public abstract ClientRegistration getClientRegUsingClientName(String clientName, String clientVersion);

	public abstract AuthCode getAuthCode(String code);

	public abstract void storeAuthCode(String code, AuthCode authCode);

	public abstract void removeAuthCode(String code);

	public abstract PKCEData getPKCEData(String pkceData);
	public abstract void storePKCEData(String pkceData, PKCEData obj);
	public abstract void removePKCEData(String pkceData);

	public abstract void removeAllTokensForAuthCode(String authCode) throws Exception;

	public abstract Token getToken(String tokenGuid);

	public abstract void storeToken(String tokenUUID, Token token);

	public abstract void removeToken(String tokenUUID) throws Exception;

	public abstract AccessToken getAccessToken(String accessToken);

	public abstract void storeAccessToken(String accessTokenUuid, AccessToken accessToken);

	public abstract void putAccessTokenToCache(String accessTokenUuid, AccessToken accessToken);

	public abstract boolean isScopeInUse(String scopeId);

	public abstract void removeAccessToken(String accessToken);

	public abstract void removeAccessToken(AccessToken accessToken, boolean removeFromStore) throws Exception;

	public abstract boolean removeAccessTokenUsingId(String accessTokenId) throws Exception;

	public abstract void removeRefreshToken(RefreshToken refreshToken) throws Exception;

	public abstract RefreshToken getRefreshToken(String refreshToken);

	public abstract void storeRefreshToken(String refreshTokenUuid, RefreshToken refreshToken);

	public abstract void removeRefreshToken(String refreshToken);

	public abstract void storeScopeMapping(String scope, Scope scopeObj);

	public abstract Scope getScopeMapping(String scope);

	public abstract void removeScopeMapping(String scope);

	public abstract List<Scope> listScopeMappings();

	public abstract void removeAllScopeMappings();

	public abstract void removeAllTokens() throws Exception;

	public abstract IData[] listTokens(String filter);

	public abstract IData[] listAccessTokens(String filter);

	public abstract IData[] listRefreshTokens(String filter);

	public abstract Long removeExpiredAccessTokens(int gracePeriodInSecs) throws Exception;
	
	public abstract boolean isScopeAssoctiatedWithToken(String scopeName);

	public abstract void removeExpiredAuthCodes() throws Exception;
	//Client Secret Management in PasswordManager
	private static String makeClientSecretPassManHandle(String clientId)
	{
		// For client id "abc" the handle is "oauth.client.abc.secret"; the get and remove methods
		// use this same key.
		return "oauth.client." + clientId + ".secret";
	}

	public static String getSecretFromPassMan(String clientId) throws PasswordManagerException
	{
		if (clientId == null)
			throw new IllegalArgumentException("clientId is required");
		if (_pwMgr == null)
			throw new IllegalStateException("No OutboundPasswordManager!");

		String clientSecret = null;
		String handle = makeClientSecretPassManHandle(clientId);
		// A null result means no secret is stored under the handle, and the method then returns
		// null.
		WmSecureString secureString = _pwMgr.retrievePassword(handle);
		if (secureString != null) {
			clientSecret = secureString.toString();
			// The plain string is copied out first, then the secure buffer is erased.
			secureString.erase();
		}

		return clientSecret;
	}

	public static boolean removeSecretFromPassMan(String clientId) throws PasswordManagerException
	{
		if (clientId == null)
		{
			throw new IllegalArgumentException("clientId is required");
		}
		if (_pwMgr == null)
		{
			throw new IllegalStateException("No OutboundPasswordManager!");
		}

		String handle = makeClientSecretPassManHandle(clientId);
		return _pwMgr.removePassword(handle);
	}

	public int getAccessTokenTTL(AccessToken accessToken) {
		// An expire time of -1 means the token does not expire, reported as -1.
		if ( accessToken.getExpireTime() == -1 ) {
			return -1;
		} else {
			long ttl = accessToken.getExpireTime() - System.currentTimeMillis();
			if ( ttl > 0 ) {
				// Whole seconds left, rounded down: 90500 ms remaining gives 90, while 500 ms
				// gives 0.
				return (int)(ttl/1000);
			}
		}
		// Reached only once the expire time has passed, so an expired token still reports 1
		// second.
		return 1;
	}

	public int getAccessTokenTTL(Long accessTokExpireTime) {
		// Same rule as the AccessToken overload, except that a null expire time is also treated as
		// never expiring.
		if ( accessTokExpireTime == null || accessTokExpireTime == -1 ) {
			return -1;
		} else {
			long ttl = accessTokExpireTime - System.currentTimeMillis();
			if ( ttl > 0 ) {
				return (int)(ttl/1000);
			}
		}
		return 1;
	}
	
	public Token getTokenFromAllStores(String tokenId) throws Exception {
		Token token = this.getToken(tokenId);
		
		if ( token != null ) {
			return token;
		}
		
		// On a cache miss the persistor's lazy token loader is applied to the id; its result is
		// cast to Token and may be null.
		token = (Token)this.getPersistor().getLazyTokenLoader().apply(tokenId);
		return token;
	}
	
	public void regenerateClientSecret ( ClientRegistration client) throws Exception {
		// The secret is changed through the persistor first, then all client registrations are
		// reloaded so the cache shows the new secret.
		this.getPersistor().regenerateClientSecret(client);
		this.getCacheLoader().loadClientRegistrations();
	}
	
	public AccessToken getAccessTokenFromAllStores(String TokenId) throws Exception {
		
		AccessToken accessToken = this.getAccessToken(TokenId);
		if ( accessToken == null ) {
			// The loader is expected to place the token into the cache, which is why the cache is
			// read a second time instead of using a return value.
			this.getCacheLoader().loadAccessToken(TokenId);
		}
		
		accessToken = this.getAccessToken(TokenId);
		return accessToken;
		
	}
	
	public RefreshToken getRefreshTokenFromAllStores(String TokenId) throws Exception {

		RefreshToken refreshToken = this.getRefreshToken(TokenId);
		if ( refreshToken == null ) {
			this.getCacheLoader().loadRefreshToken(TokenId);
		}
		
		// Still null when neither the cache nor the loader holds the token.
		refreshToken = this.getRefreshToken(TokenId);
		return refreshToken;
		
	}

}
