package com.talrero.is.oauth.cachev3;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.OAuthUtil;
import com.talrero.is.oauth.cache.OAuthCacheLoader;
import com.talrero.is.oauth.cache.OAuthPersistor;
import com.talrero.is.oauth.cache.db.CacheCallbackHandler;
import com.talrero.is.oauth.cachev2.ConfigStoreV2;
import com.talrero.is.oauth.config.AccessToken;
import com.talrero.is.oauth.config.AuthCode;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.RefreshToken;
import com.talrero.is.oauth.config.Scope;
import com.talrero.is.oauth.config.Token;
import com.wm.util.JournalLogger;

import net.sf.ehcache.Element;

import org.ehcache.Cache;

/**
 * Loads the OAuth data from the persistor into the caches.
 * The getXXXByXXX() methods use the lazy loaders of the persistor.
 */
public class OAuthCacheV3Loader implements OAuthCacheLoader {
    /**
     * Holds the reference for the OAuthPersistor instance.
     */
    private OAuthPersistor persistor;

    /** 
     * Provides access to the OAuth caches.
     */
    private TcdbCacheHelper cacheHelper;
    
    /**
     * Construct an instance of this class.
     * 
     * @param inPersistor the OAuthPersistor to use when operating
     */
    public OAuthCacheV3Loader(OAuthPersistor inPersistor) {
        this.persistor = inPersistor;
    }

    /**
     * Return the TcdbCacheHelper instance that this class should reference.
     * 
     * @return the TcdbCacheHelper instance that this class should reference
     */
    public TcdbCacheHelper getHelper() {
        // Created once, on first call, and reused afterwards. If the ConfigStore is a
        // ConfigStoreV3, its helper is shared so that both use the same caches; otherwise a fresh
        // helper is built and the mismatch is logged.
        if (this.cacheHelper == null) {
            /* get reference to ConfigStore */
            ConfigStore cfgStore = ConfigStore.getInstance();
            if (cfgStore instanceof ConfigStoreV3) {
                this.cacheHelper = ((ConfigStoreV3)cfgStore).getCacheHelper();
            } else {
                this.cacheHelper = new TcdbCacheHelper();
                /* unexpected ConfigStore type - log it */
                JournalLogger.logError(12, 10,
                        ConfigStoreV2.class.getName(), cfgStore.getClass().getName());
            }
        }
        
        return this.cacheHelper;
    }

    /* (non-Javadoc)
     * @see com.talrero.is.oauth.cache.OAuthCacheLoader#loadCaches()
     */
    @Override
    public void loadCaches() throws Exception {
        // Read from a JVM system property; it is false unless the property is set to "true". When
        // false, only scopes and client registrations are loaded eagerly, and tokens are loaded
        // one id at a time through loadAccessToken and loadRefreshToken.
        boolean aLazyLoadDisabled
            = Boolean.getBoolean("watt.server.oauth.tokencache.disableLazyLoad");

        this.loadScopeData();
        this.loadClientRegistrations();

        // Base tokens are loaded before access and refresh tokens. Authorization codes are loaded
        // eagerly only when both properties are true.
        if (aLazyLoadDisabled) {
            this.loadTokens();
            this.loadAccessTokens();
            this.loadRefreshTokens();

            if (Boolean.getBoolean("watt.server.oauth.authCode.useCacheAndDB")) {
                this.loadAuthorizationCodes();
            }
        }
    }

    /* (non-Javadoc)
     * @see com.talrero.is.oauth.cache.OAuthCacheLoader#loadClientRegistrations()
     */
    @Override
    public void loadClientRegistrations() throws Exception {
        persistor.loadClientRegistrations(new CacheCallbackHandler<ClientRegistration>() {
            // The cache is looked up once, when the handler is created, and every record the
            // persistor passes to process() is put into it. A record with a duplicate client id
            // overwrites the earlier entry.
            Cache<String, ClientRegistration> cache = getHelper().getClientRegistrationCache();
            
            @Override
            public void process(ClientRegistration clientRegistration) {
                cache.put(clientRegistration.getClientId(), clientRegistration);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.talrero.is.oauth.cache.OAuthCacheLoader#loadScopeData()
     */
    @Override
    public void loadScopeData() throws Exception {
        // Scopes are keyed by name, so a later scope with the same name replaces the earlier one.
        persistor.loadScopeData(new CacheCallbackHandler<Scope>() {
            Cache<String, Scope> cache = getHelper().getScopeCache();
            @Override
            public void process(Scope scopeData) {
                cache.put(scopeData.getName(), scopeData);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.talrero.is.oauth.cache.OAuthCacheLoader#loadTokens()
     */
    @Override
    public void loadTokens() throws Exception {
        persistor.loadTokens(new CacheCallbackHandler<Token>() {
            Cache<String, Token> cache = getHelper().getTokenCache();
            @Override
            public void process(Token token) {
                cache.put(token.getTokenId(), token);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.talrero.is.oauth.cache.OAuthCacheLoader#loadAccessTokens()
     */
    @Override
    public void loadAccessTokens() throws Exception {
        persistor.loadAccessToken(new CacheCallbackHandler<AccessToken>() {
            Cache<String, AccessToken> cache = getHelper().getAccessTokenCache();
            @Override
            public void process(AccessToken token) {
                cache.put(token.getAccessTokenId(), token);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.talrero.is.oauth.cache.OAuthCacheLoader#loadRefreshTokens()
     */
    @Override
    public void loadRefreshTokens() throws Exception {
        persistor.loadRefreshToken(new CacheCallbackHandler<RefreshToken>() {
            Cache<String, RefreshToken> cache = getHelper().getRefreshTokenCache();
            @Override
            public void process(RefreshToken token) {
                cache.put(token.getRefreshTokenId(), token);
            }
        });
    }

    /* (non-Javadoc)
     * @see com.talrero.is.oauth.cache.OAuthCacheLoader#loadAccessToken(java.lang.String)
     */
    @Override
    public void loadAccessToken(String accessTokenId) throws Exception {
        /* get the access token from the persistor */
        AccessToken accessToken
            = (AccessToken) persistor.getLazyAccessTokenLoader().apply(accessTokenId);
        // If the persistor no longer has this access token, nothing is cached.
        if (accessToken == null) {
            /* the token is gone - simply return */
            return;
        }
        
        /* check if the base token is in the cache */
        Token token = ConfigStore.getInstance().getToken(accessToken.getTokenId());
        // Prefer the cached base token and fall back to the persistor. A base token read from the
        // persistor is cached even if a later step returns early.
        if (token == null) {
            /* the base token is not in the cache, load it from the persistor */
            token = (Token) persistor.getLazyTokenLoader().apply(accessToken.getTokenId());
            /* store it in the cache */
            if (token != null) {
                getHelper().getTokenCache().put(token.getTokenId(), token);
            }
        }

        // An access token is never cached without its base token, because setBaseToken needs it.
        if (token == null) {
            /* the token is gone - simply return */
            return;
        }

        /* set the retrieved base token in the token object */
        accessToken.setBaseToken(token);

        /* store the token object in the accessTokenCache */
        getHelper().getAccessTokenCache().put(accessToken.getAccessTokenId(), accessToken);
        
        /* check if the refresh token from the token is already in the cache */
        String aRefreshTokenId = token.getRefreshTokenId();
        // A base token with no refresh token id is allowed; in that case only the access token is
        // cached.
        if (aRefreshTokenId != null) {
            RefreshToken aRefreshToken
                = ConfigStore.getInstance().getRefreshToken(aRefreshTokenId);
            if (aRefreshToken == null) {
                /* the refresh token is not in the cache, load it from the persistor */
                aRefreshToken = (RefreshToken) persistor.getLazyRefreshTokenLoader()
                    .apply(aRefreshTokenId);
                /* store it in the cache */
                if (aRefreshToken != null) {
                    getHelper().getRefreshTokenCache()
                        .put(aRefreshToken.getRefreshTokenId(), aRefreshToken);
                }
            }
        }
    }

    /* (non-Javadoc)
     * @see com.talrero.is.oauth.cache.OAuthCacheLoader#loadRefreshToken(java.lang.String)
     */
    @Override
    public void loadRefreshToken(String refreshTokenId) throws Exception {
        /* load the refresh token from the persistor */
        RefreshToken refreshToken
            = (RefreshToken) persistor.getLazyRefreshTokenLoader().apply(refreshTokenId);
        // If the refresh token is gone from the persistor, nothing is cached, not even its base
        // token.
        if (refreshToken == null) {
            /* the token is gone - simply return */
            return;
        }

        /* get the base token of the refresh token from the cache */
        Token token = ConfigStore.getInstance().getToken(refreshToken.getTokenId());
        if (token == null) {
            /* the base token is not in the cache, load it from the persistor */
            token = (Token) persistor.getLazyTokenLoader().apply(refreshToken.getTokenId());
            /* store it in the cache */
            if (token != null) {
                getHelper().getTokenCache().put(token.getTokenId(), token);
            }
        }
        if (token == null) {
            /* the base token is gone - return */
            return;
        }

        /* get the access token of the base token from the cache */
        AccessToken accessToken = ConfigStore.getInstance().getAccessToken(token.getAccessTokenId());
        // The access token is optional here. If the persistor has no access token, the refresh
        // token is still cached below.
        if (accessToken == null) {
            /* the access token is not in the cache, load it from the persistor */
            accessToken = (AccessToken) persistor.getLazyAccessTokenLoader().apply(token.getAccessTokenId());
            if (accessToken != null) {
                /* set the base token in the access token */ 
                accessToken.setBaseToken(token);
                /* store it in the cache */
                getHelper().getAccessTokenCache().put(accessToken.getAccessTokenId(), accessToken);
            }
        }

        /* cache the retrieved refresh token */
        getHelper().getRefreshTokenCache().put(refreshToken.getRefreshTokenId(), refreshToken);
    }

    /* (non-Javadoc)
     * @see com.talrero.is.oauth.cache.OAuthCacheLoader#getAuthCodeInfobyCode(java.lang.String)
     */
    @Override
    public AuthCode getAuthCodeInfobyCode(String authCode) throws Exception {
        // If the persistor returns null, the dereference below throws a NullPointerException. The
        // code is cached under its own value rather than under the argument.
        AuthCode authInfo = persistor.getAuthCodeInformationByCode(authCode);

        Element element = new Element(authInfo.getAuthCode(), authInfo);
        element.setTimeToLive(OAuthUtil.getGlobalAuthCodeLifetime());
        // The entry is put into the cache with no per-entry lifetime; the Element and its
        // time-to-live set just above are not used for this put.
        getHelper().getAuthCodeCache().put(authInfo.getAuthCode(), authInfo);
        
        return authInfo;
    }
    
    /* (non-Javadoc)
     * @see com.talrero.is.oauth.cache.OAuthCacheLoader#loadAuthorizationCodes()
     */
    @Override
    public void loadAuthorizationCodes() throws Exception {
        persistor.loadAuthorizationCodes(new CacheCallbackHandler<AuthCode>() {
            Cache<String, AuthCode> authCodeCache = getHelper().getAuthCodeCache();
            @Override
            public void process(AuthCode authInfo) {
                // Entries are keyed by the code value, so a duplicate code replaces the earlier
                // entry.
                authCodeCache.put(authInfo.getAuthCode(), authInfo);
            }
        });
    }
    
    /* (non-Javadoc)
     * @see OAuthCacheLoader#getClientRegbyId(java.lang.String)
     */
    @Override
    public ClientRegistration getClientRegbyId(String clientId) throws Exception {
        // If the persistor returns null, getClientId() throws. The entry is keyed by the stored
        // client id, not by the argument.
        ClientRegistration clientRegistration = persistor.getClientRegbyId(clientId);

        Element element = new Element(clientId, clientRegistration);
        getHelper().getClientRegistrationCache().put(clientRegistration.getClientId(), clientRegistration);
        
        return clientRegistration;
    }

    /* (non-Javadoc)
     * @see OAuthCacheLoader#getScopeMappingbyName(java.lang.String)
     */
    @Override
    public Scope getScopeMappingbyName(String scopeName) throws Exception {
        // The entry is keyed by the name the persistor returns; a null result throws.
        Scope scope = persistor.getScopeMappingbyName(scopeName);
        
        Element element = new Element(scopeName, scope);
        getHelper().getScopeCache().put(scope.getName(), scope);

        return scope;
    }

    /* (non-Javadoc)
     * @see OAuthCacheLoader#getClientRegUsingClientName(java.lang.String, java.lang.String)
     */
    @Override
    public ClientRegistration getClientRegUsingClientName(String clientName, String version) throws Exception {
        // The entry is keyed by client id, not by name and version, so later lookups by id hit
        // this entry.
        ClientRegistration clientRegistration
            = persistor.getClientRegUsingClientName(clientName, version);
        
        Element element = new Element(clientRegistration.getClientId(), clientRegistration);
        getHelper().getClientRegistrationCache().put(clientRegistration.getClientId(), clientRegistration);
        
        return clientRegistration;
    }

}
