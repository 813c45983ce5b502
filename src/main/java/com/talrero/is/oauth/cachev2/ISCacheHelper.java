package com.talrero.is.oauth.cachev2;

import com.talrero.is.oauth.cache.OAuthCacheLoader;
import com.talrero.is.oauth.cache.db.DBOAuthPersistor;
import com.talrero.is.oauth.cachev2.db.AccessTokenWriter;
import com.talrero.is.oauth.cachev2.db.AuthorizationCodeWriter;
import com.talrero.is.oauth.cachev2.db.ClientRegistrationWriter;
import com.talrero.is.oauth.cachev2.db.RefreshTokenWriter;
import com.talrero.is.oauth.cachev2.db.ScopeDataWriter;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.util.JournalLogger;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.config.CacheConfiguration;

public class ISCacheHelper implements CacheHelper {
	
	 /** The cache used to store the client registrations.
     *  The key to this cache is the clientId value and the value object is an instance of 
     *  ClientRegistration.
     */
	public static final String CLIENTCONFIG_CACHE_NAME = "OAuthClients";
	
	/** The cache used to store the authorization code information.
     *  The key to this cache is the authorization code value while the value is an
     *  instance of the AuthCode type.
     */
	public static final String AUTHCODE_CACHE_NAME = "OAuthAuthCodes";
	
	/** The cache used to store the Access/Refresh token pairs.
     *  The key to this cache is the tokenId value of the token object.
     *  The value object is the Token object.
     */
	public static final String TOKEN_CACHE_NAME = "OAuthTokens";
	
	/** The cache used to store the Access tokens
     *  The key  is the id of the access token, while the value object is the Access token object
     *  associated with the key.
     */
	public static final String ACCESSTOKEN_CACHE_NAME = "OAuthAccessTokens";
	
	/** The cache used to store the Refresh tokens.
     *  The key  is the id of the token, while the value object is the Refresh token object
     *  associated with the key.
     */
	public static final String REFRESHTOKEN_CACHE_NAME = "OAuthRefreshTokens";
	
	
	
	/**
	 * The cache used to store the scope details
	 */
	public static final String SCOPE_CACHE_NAME = "OAuthScope";
	public static final String PKCE_CACHE_NAME  = "OAuthPKCE";					   
	
	/**
	 * In iLive mode with watt.server.oauth.enable set, the name is switched to the tenant's cache,
	 * for example "t1_OAuthClients" for tenant t1. Returns null if the Core cache manager is
	 * missing.
	 */
	private Ehcache getEhcache(String cacheName ) {
		if (Server.inILive() && Boolean.getBoolean("watt.server.oauth.enable"))
			cacheName = this.loadILiveOAuthCaches(cacheName);

		String cacheMgrName = CacheManagerUtil.generateCacheManagerName("Core");
		CacheManager cm = CacheManagerUtil.getCacheManager(cacheMgrName);
		Ehcache cache = null; 
		if ( cm != null )
			cache = cm.getEhcache(cacheName);
		return cache;
	}
	
	@Override
	public Ehcache getClientRegistrationCache() {
		return this.getEhcache(CLIENTCONFIG_CACHE_NAME);
	}

	@Override
	public Ehcache getAuthCodeCache() {
		return getEhcache(AUTHCODE_CACHE_NAME);
	}

	@Override
	public Ehcache getTokenCache() {
		return getEhcache(TOKEN_CACHE_NAME) ;
	}
	@Override
	public Ehcache getAccessTokenCache() {
		return getEhcache(ACCESSTOKEN_CACHE_NAME) ;
	}
	@Override
	public Ehcache getRefreshTokenCache() {
		return getEhcache(REFRESHTOKEN_CACHE_NAME) ;
	}

	@Override
	public Ehcache getScopeCache() {
		return getEhcache(SCOPE_CACHE_NAME) ;
	}

	@Override
	public Ehcache getPKCECache() {
		return getEhcache(PKCE_CACHE_NAME);
	}

	/**
	 * In iLive mode, returns the tenant-specific cache name. If that cache does not exist yet,
	 * it is created from the base cache's configuration, its cache writer is registered and
	 * the OAuth caches are loaded.
	 */
	private String loadILiveOAuthCaches(String cacheName) {
		// With no invoke state or no tenant ID, the base cache name is returned unchanged.
		InvokeState invokeState = InvokeState.getCurrentState();
		if (Server.inILive() && invokeState != null && invokeState.getTenantID() != null) {
			String existingCacheName = cacheName;
			String tenantId = invokeState.getTenantID();
			cacheName = tenantId + "_" + cacheName;
			String cacheMgrName = CacheManagerUtil.generateCacheManagerName("Core");
			CacheManager cm = CacheManagerUtil.getCacheManager(cacheMgrName);
			
			// Create the tenant cache only if it does not exist yet
			if (cm.getEhcache(cacheName) == null) {
				// The tenant cache copies the configuration of the base cache, so the base cache
				// must already exist.
				CacheConfiguration configuration = cm.getEhcache(existingCacheName).getCacheConfiguration();
				configuration.setName(cacheName);
				Ehcache ehcache = new Cache(configuration);
				try{
					cm.addCache(ehcache);
				}catch(CacheException e) {
					AuditLogManager.errorLog(e);
					JournalLogger.logError(1, 10, e.getLocalizedMessage());
				}
				// Only the cache whose name matches gets a writer, so the token, PKCE and other
				// caches get none here.
				if (cacheName.equals(tenantId + "_" + SCOPE_CACHE_NAME)) 
					ehcache.registerCacheWriter(new ScopeDataWriter());
				if (cacheName.equals(tenantId + "_" + CLIENTCONFIG_CACHE_NAME))
					ehcache.registerCacheWriter(new ClientRegistrationWriter());
				if (cacheName.equals(tenantId + "_" + ACCESSTOKEN_CACHE_NAME))
					ehcache.registerCacheWriter(new AccessTokenWriter());
				if (cacheName.equals(tenantId + "_" + REFRESHTOKEN_CACHE_NAME))
					ehcache.registerCacheWriter(new RefreshTokenWriter());
				if (cacheName.equals(tenantId + "_" + AUTHCODE_CACHE_NAME))
					ehcache.registerCacheWriter(new AuthorizationCodeWriter());
				
				// Every cache is loaded, not just the requested one, and load failures are only
				// logged. loadCaches reaches this method again through getEhcache, but the tenant
				// caches are then found by name and no further load starts.
				try {
					DBOAuthPersistor p = new DBOAuthPersistor();
					OAuthCacheLoader cacheLoader = new OAuthCacheV2Loader(p);
					cacheLoader.loadCaches();
				}catch(Exception e) {
					Server.logError(e);
				}
			}	
		}
		return cacheName;
	}

}
