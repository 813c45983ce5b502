package com.talrero.is.oauth.cachev3;

import com.talrero.is.oauth.config.AccessToken;
import com.talrero.is.oauth.config.AuthCode;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.PKCEData;
import com.talrero.is.oauth.config.RefreshToken;
import com.talrero.is.oauth.config.Scope;
import com.talrero.is.oauth.config.Token;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.SAGCMManager;

import org.ehcache.Cache;
import org.ehcache.CacheManager;

/**
 * Holds the caches to store the OAuth related configuration data.
 */
public class TcdbCacheHelper {
    /**
     * Specifies the name used for client configuration cache.
     */
    public static final String CLIENTCONFIG_CACHE_NAME = "OAuthClients";
    /**
     * Specifies the name used for authorization code cache.
     */
    public static final String AUTHCODE_CACHE_NAME = "OAuthAuthCodes";
    /**
     * Specifies the name used for tokens cache.
     */
    public static final String TOKEN_CACHE_NAME = "OAuthTokens";
    /**
     * Specifies the name used for access tokens cache.
     */
    public static final String ACCESSTOKEN_CACHE_NAME = "OAuthAccessTokens";
    /**
     * Specifies the name used for refresh tokens cache.
     */
    public static final String REFRESHTOKEN_CACHE_NAME = "OAuthRefreshTokens";
    /**
     * Specifies the name used for Scope cache.
     */
    public static final String SCOPE_CACHE_NAME = "OAuthScope";
    /**
     * Specifies the name used for PKCE data cache.
     */
    public static final String PKCE_CACHE_NAME = "OAuthPKCE";
    
    /**
     * Reference to the "Core" CacheManager.
     */
    private CacheManager cacheMgr;
    
    public TcdbCacheHelper() {
        // Every helper resolves the same "Core" cache manager, so separate helper instances share
        // the same caches.
        String cacheMgrName = CacheManagerUtil.generateCacheManagerName("Core");
        this.cacheMgr = SAGCMManager.getInstance().getCacheManager(cacheMgrName);
    }
    
    /**
     * Each call looks the cache up by name and key/value types. A missing cache or a type mismatch
     * comes back from Ehcache as null or an exception.
     */
    public Cache<String, ClientRegistration> getClientRegistrationCache() {
        return this.cacheMgr.getCache(CLIENTCONFIG_CACHE_NAME,
                String.class, ClientRegistration.class);
    }

    public Cache<String, AuthCode> getAuthCodeCache() {
        return this.cacheMgr.getCache(AUTHCODE_CACHE_NAME,
                String.class, AuthCode.class);
    }

    public Cache<String, Token> getTokenCache() {
        return this.cacheMgr.getCache(
                TOKEN_CACHE_NAME, String.class, Token.class);
    }

    public Cache<String, AccessToken> getAccessTokenCache() {
        return this.cacheMgr.getCache(
                ACCESSTOKEN_CACHE_NAME, String.class, AccessToken.class);
    }

    public Cache<String, RefreshToken> getRefreshTokenCache() {
        return this.cacheMgr.getCache(
                REFRESHTOKEN_CACHE_NAME, String.class, RefreshToken.class);
    }

    public Cache<String, Scope> getScopeCache() {
        return this.cacheMgr.getCache(
                SCOPE_CACHE_NAME, String.class, Scope.class);
    }

    public Cache<String, PKCEData> getPKCECache() {
        return this.cacheMgr.getCache(
                PKCE_CACHE_NAME, String.class, PKCEData.class);
    }

}
