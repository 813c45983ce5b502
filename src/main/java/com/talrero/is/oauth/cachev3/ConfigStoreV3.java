/*
 * Keeps OAuth authorization-server state (client registrations, auth codes, PKCE data, base
 * tokens, access and refresh tokens, scope mappings) in Ehcache caches obtained from one
 * TcdbCacheHelper, with a persistor for database deletes, migration and expiry sweeps. init must
 * run first: it creates the helper and persistor, migrates the store, and fills the caches through
 * the inherited cache loader. Reads and writes go straight to the caches. Deletes and list
 * operations cross-link the caches, following a base token's access and refresh ids and dropping
 * cached entries whose base token or client registration is gone. When the system property
 * watt.server.oauth.authCode.useCacheAndDB is true, client and scope lookups first reload those
 * caches from the loader.
 */
package com.talrero.is.oauth.cachev3;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.cache.db.DBOAuthPersistor;
import com.talrero.is.oauth.config.AccessToken;
import com.talrero.is.oauth.config.AuthCode;
import com.talrero.is.oauth.config.ClientRegistration;
import com.talrero.is.oauth.config.PKCEData;
import com.talrero.is.oauth.config.RefreshToken;
import com.talrero.is.oauth.config.Scope;
import com.talrero.is.oauth.config.Token;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.ehcache.Cache;
import org.ehcache.spi.loaderwriter.CacheWritingException;

/**
 * Configuration storage class for the main OAuth providers (AS).
 * In this version of the class V3, the caches provided by caching
 * service http://www.ehcache.org/ are used.
 *
 */
public class ConfigStoreV3 extends ConfigStore {
    /**
     * Source of every cache used here; it stays null until init runs, and any cache access before
     * that fails on the null helper.
     */
    private TcdbCacheHelper cacheHelper;

    /**
     * @return the cacheHelper
     */
    public TcdbCacheHelper getCacheHelper() {
        return cacheHelper;
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#init()
     */
    @Override
    public synchronized void init() throws Exception {
        // The helper is created before migration and loading, so isInitialized reports true even
        // if a later step of init throws.
        if (getCacheHelper() == null)
            cacheHelper = new TcdbCacheHelper();

        // A persistor already set through setPersistor is kept; only when none is set is a
        // database persistor created.
        if (getPersistor() == null) {
            DBOAuthPersistor p = new DBOAuthPersistor();
            setPersistor(p);
        }
        // Migration runs before the loader is built and the caches are loaded, so loading reads
        // the migrated store.
        getPersistor().migrate();
        initLoader();
        getCacheLoader().loadCaches();
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#isInitialized()
     */
    @Override
    public boolean isInitialized() {
        // Checks only that the helper exists, not that migration or cache loading completed.
        return getCacheHelper() != null;
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#getClientRegistration(java.lang.String)
     */
    @Override
    public ClientRegistration getClientRegistration (String clientId) {
        try {
            // A failed reload is logged and not rethrown; the lookup then uses whatever the cache
            // already holds.
            reloadClientCache();
        } catch (Exception e) {
            JournalLogger.logError(9999, 10, BundleUtil.getString(
                    BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"), "ISS.0010.9058", //$NON-NLS-1$
                    new String[] {"ClientRegistrationCache","getClientRegistration(clientId)"}));
        }
        Cache<String, ClientRegistration> cache =
                (Cache<String, ClientRegistration>) getCacheHelper().getClientRegistrationCache();
        return (ClientRegistration) cache.get(clientId);
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#storeClientRegistration(java.lang.String, com.talrero.is.oauth.config.ClientRegistration)
     */
    @Override
    public void storeClientRegistration(String clientId, ClientRegistration clientRegData) {
        Cache<String, ClientRegistration> cache =
                (Cache<String, ClientRegistration>) getCacheHelper().getClientRegistrationCache();
        cache.put(clientId, clientRegData);
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#removeClientRegistration(java.lang.String)
     */
    @Override
    public void removeClientRegistration(String clientId) throws Exception {
        Cache<String, ClientRegistration> cache =
                (Cache<String, ClientRegistration>) getCacheHelper().getClientRegistrationCache();
        cache.remove(clientId);
        // Removing a registration also removes every cached token whose client id matches, and
        // through removeToken their access and refresh entries and persisted rows.
        removeClientTokensFromCache(clientId);
    }


    private void removeClientTokensFromCache(String clientId) throws Exception {
        // Ids are gathered into a list before any removal, so entries are deleted only after the
        // scan of the token cache has ended.
        List<String> ids2Remove = tokenIdsForClient(clientId);
        for (String tokenId: ids2Remove) {
            removeToken(tokenId);
        }
    }

    private List<String> tokenIdsForClient(String clientId) throws Exception {

        Cache<String, Token> cache = (Cache<String, Token>) getCacheHelper().getTokenCache();
        // Scans the whole token cache, comparing each token's client id with equals, so the cost
        // grows with the number of cached tokens.
        return StreamSupport.stream(cache.spliterator(), false).
                filter(nextEntry -> ((Token)nextEntry.getValue()).getClientId().equals(clientId)).
                map(nextEntry -> ((Token)nextEntry.getValue()).getTokenId()).
                collect(Collectors.toList());
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#listClientRegistrations()
     */
    @Override
    public IData[] listClientRegistrations() {
        try {
            reloadClientCache();
        } catch (Exception e) {
            JournalLogger.logError(9999, 10, BundleUtil.getString(
                    BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"), "ISS.0010.9058", //$NON-NLS-1$
                    new String[] {"ClientRegistrationCache","listClientRegistrations()"}));
        }

        List<IData> returnData = new ArrayList<>();

        Cache<String, ClientRegistration> cache =
                (Cache<String, ClientRegistration>) getCacheHelper().getClientRegistrationCache();

        // This assignment replaces the list created above; with an empty cache the result is a
        // zero-length array, not null.
        returnData = StreamSupport.stream(cache.spliterator(), false)
                .map(nextEntry -> iDataFrom((ClientRegistration)nextEntry.getValue()))
                .collect(Collectors.toList());

        return returnData.toArray(new IData[returnData.size()]);
    }

    private IData iDataFrom(ClientRegistration reg) {
        IDataMap map = new IDataMap();
        // The registration writes its fields into the IDataMap, which is then turned into the
        // IData returned to the caller.
        reg.getAsMap(map);
        return map.getIData();
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#getClientRegUsingClientName(java.lang.String, java.lang.String)
     */
    @Override
    public ClientRegistration getClientRegUsingClientName(
            String clientName, String version) {
        try {
            reloadClientCache();
        } catch (Exception e) {
            JournalLogger.logError(9999, 10, BundleUtil.getString(
                    BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"), "ISS.0010.9058", //$NON-NLS-1$
                    new String[] {"ClientRegistrationCache","getClientRegUsingClientName()"}));
        }

        // The client cache is reloaded before the scan, so with the reload property set a
        // registration added elsewhere can be found.
        List<ClientRegistration> regs = clientRegsWithName(clientName, version);

        // When several registrations match, the first one met in cache iteration order is
        // returned; with none, null.
        return regs.size() == 0 ? null : regs.get(0);
    }

    private List<ClientRegistration> clientRegsWithName(String clientName,
            String version) {
        Cache<String, ClientRegistration> cache =
                (Cache<String, ClientRegistration>) getCacheHelper().getClientRegistrationCache();

        // Name and version are both compared ignoring case, so "MyApp"/"V1" matches a registration
        // stored as "myapp"/"v1".
        return StreamSupport.stream(cache.spliterator(), false).
                filter(nextEntry -> ((ClientRegistration)nextEntry.getValue()).getName().equalsIgnoreCase(clientName)
                        && ((ClientRegistration)nextEntry.getValue()).getVersion().equalsIgnoreCase(version)).
                map(reg -> reg.getValue()).
                collect(Collectors.toList());
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#getAuthCode(java.lang.String)
     */
    @Override
    public AuthCode getAuthCode (String authCodeId) {
        Cache<String, AuthCode> cache = (Cache<String, AuthCode>) getCacheHelper().getAuthCodeCache();
        return (AuthCode) cache.get(authCodeId);
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#storeAuthCode(java.lang.String, com.talrero.is.oauth.config.AuthCode)
     */
    @Override
    public void storeAuthCode (String authCodeId, AuthCode authCodeInfo) {
        Cache<String, AuthCode> cache = (Cache<String, AuthCode>) getCacheHelper().getAuthCodeCache();
        cache.put(authCodeId, authCodeInfo);
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#removeAuthCode(java.lang.String)
     */
    @Override
    public void removeAuthCode(String authCodeId) {
        Cache<String, AuthCode> cache = (Cache<String, AuthCode>) getCacheHelper().getAuthCodeCache();
        cache.remove(authCodeId);
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#getPKCEData(java.lang.String)
     */
    @Override
    public PKCEData getPKCEData (String clientId) {
        Cache<String, PKCEData> cache = (Cache<String, PKCEData>) getCacheHelper().getPKCECache();
        // Callers pass the client id; the cache key is derived from it by PKCEData.makePKCEKey, so
        // get, store and remove must all derive it the same way.
        String key = PKCEData.makePKCEKey(clientId);
        return (PKCEData) cache.get(key);
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#storePKCEData(java.lang.String, com.talrero.is.oauth.config.PKCEData)
     */
    @Override
    public void storePKCEData (String clientId, PKCEData pkceData) {
        Cache<String, PKCEData> cache = (Cache<String, PKCEData>) getCacheHelper().getPKCECache();
        String key = PKCEData.makePKCEKey(clientId);
        cache.put(key, pkceData);
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#removePKCEData(java.lang.String)
     */
    @Override
    public void removePKCEData(String clientId) {
        Cache<String, PKCEData> cache = (Cache<String, PKCEData>) getCacheHelper().getPKCECache();
        String key = PKCEData.makePKCEKey(clientId);
        cache.remove(key);
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#removeAllTokensForAuthCode(java.lang.String)
     */
    @Override
    public void removeAllTokensForAuthCode(String authCode) throws Exception {
        // An empty auth code is skipped so no scan runs.
        if (!Strings.isEmpty(authCode)) {
            List<String> ids2Remove = tokenIdsForAuthCode(authCode);
            for (String tokenId: ids2Remove) {
                removeToken(tokenId);
            }
        }
    }

    private List<String> tokenIdsForAuthCode(String authCode) throws Exception {


        Cache<String, Token> cache = (Cache<String, Token>) getCacheHelper().getTokenCache();
        // Matches tokens whose auth code equals the given code and returns only their ids, so the
        // removal loop runs after the scan ends.
        return StreamSupport.stream(cache.spliterator(), false).
                filter(nextEntry -> ((Token)nextEntry.getValue()).getAuthCode().equals(authCode)).
                map(nextEntry -> ((Token)nextEntry.getValue()).getTokenId()).
                collect(Collectors.toList());
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#getToken(java.lang.String)
     */
    @Override
    public Token getToken(String tokenId) {
        Cache<String, Token> cache = (Cache<String, Token>) getCacheHelper().getTokenCache();
        return (Token) cache.get(tokenId);
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#storeToken(java.lang.String, com.talrero.is.oauth.config.Token)
     */
    @Override
    public void storeToken(String tokenId, Token tokenInfo) {
        Cache<String, Token> cache = (Cache<String, Token>) getCacheHelper().getTokenCache();
        cache.put(tokenId, tokenInfo);
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#removeToken(java.lang.String)
     */
    @Override
    public void removeToken(String tokenId) throws Exception {
        Cache<String, Token> cache = (Cache<String, Token>) getCacheHelper().getTokenCache();

        // The base token is read before anything is removed, because its access and refresh ids
        // are needed to clear those caches.
        Token token = getToken(tokenId);
        if (null != token) {
            // These two calls take ids and touch only the refresh and access caches; both skip a
            // null id, so a token without a refresh token is handled.
            removeRefreshToken(token.getRefreshTokenId());
            removeAccessToken(token.getAccessTokenId());
            // A cached token is deleted from storage as an object; without a cached copy, the
            // persistor's delete-by-id function is applied to the id.
            getPersistor().deleteToken(token);
        } else {
            getPersistor().deleteTokenUsingId().apply(tokenId);
        }

        // The token cache entry is removed last, after the linked entries and the persisted row.
        cache.remove(tokenId);
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#removeAccessTokenUsingId(java.lang.String)
     */
    @Override
    public boolean removeAccessTokenUsingId(String accessTokenId) throws Exception {
        Cache<String, AccessToken> cache = (Cache<String, AccessToken>) getCacheHelper().getAccessTokenCache();
        try {
            // Cache removal errors are ignored so the database delete below still runs.
            cache.remove(accessTokenId);
        } catch (Exception e) {}

        // The result is whatever Boolean the persistor's delete function returns for this id.
        return ((Boolean)getPersistor().deleteAccessTokenUsingId().apply(accessTokenId)).booleanValue();
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#getAccessToken(java.lang.String)
     */
    @Override
    public AccessToken getAccessToken(String accessTokenId) {
        Cache<String, AccessToken> cache = (Cache<String, AccessToken>) getCacheHelper().getAccessTokenCache();
        // Ehcache rejects null keys, so a null id returns null here instead of reaching the cache.
        return null == accessTokenId ? null : (AccessToken) cache.get(accessTokenId);
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#storeAccessToken(java.lang.String, com.talrero.is.oauth.config.AccessToken)
     */
    @Override
    public void storeAccessToken(String accessTokenId,
            AccessToken accessTokenInfo) {
        Cache<String, AccessToken> cache = (Cache<String, AccessToken>) getCacheHelper().getAccessTokenCache();

        // The access token is linked to its base token from the token cache before caching; if
        // that token is not cached, the base token set is null.
        Token token = getToken(accessTokenInfo.getTokenId());
        accessTokenInfo.setBaseToken(token);

        cache.put(accessTokenId, accessTokenInfo);
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#putAccessTokenToCache(java.lang.String, com.talrero.is.oauth.config.AccessToken)
     */
    @Override
    public void putAccessTokenToCache(String accessTokenId, AccessToken accessTokenInfo) {
        Cache<String, AccessToken> cache = (Cache<String, AccessToken>) getCacheHelper().getAccessTokenCache();
        // Unlike storeAccessToken, the access token is cached as given, without looking up or
        // setting its base token.
        cache.put(accessTokenId, accessTokenInfo);
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#isScopeInUse(java.lang.String)
     */
    @Override
    public boolean isScopeInUse(String scopeName) {
        try {
            reloadClientCache();
        } catch (Exception e) {
            JournalLogger.logError(9999, 10, BundleUtil.getString(
                    BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"), "ISS.0010.9058", //$NON-NLS-1$
                    new String[] {"ClientRegistrationCache","isScopeInUse()"}));
        }

        // Scope usage is judged only from client registrations in the cache, reloaded first when
        // the reload property is set.
        List<ClientRegistration> regs = clientsUsingScope(scopeName);

        return regs.size() > 0;
    }

    private List<ClientRegistration> clientsUsingScope(String inScopeName) {

        Cache<String, ClientRegistration> cache = (Cache<String, ClientRegistration>) getCacheHelper().getClientRegistrationCache();

        return StreamSupport.stream(cache.spliterator(), false).
                filter(nextEntry -> clientUsesScope((ClientRegistration)nextEntry.getValue(), inScopeName)).
                map(reg -> reg.getValue()).
                collect(Collectors.toList());

    }

    private boolean clientUsesScope(ClientRegistration inClient,
            String inScopeName) {
        boolean rc = false;
        // A registration with no scopes array counts as not using the scope. The match is
        // case-sensitive, and the loop checks every entry without stopping early.
        String[] scopes = inClient.getScopes();
        if (null != scopes) {
            for (String scope: scopes) {
                if (inScopeName.equals(scope))
                    rc = true;
            }
        }
        return rc;
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#removeAccessToken(java.lang.String)
     */
    @Override
    public void removeAccessToken(String accessTokenId) {
        // Removes only the cache entry; no persistor call is made here.
        if (null != accessTokenId) {
            Cache<String, AccessToken> cache = (Cache<String, AccessToken>) getCacheHelper().getAccessTokenCache();
            cache.remove (accessTokenId);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#removeAccessToken(com.talrero.is.oauth.config.AccessToken, boolean)
     */
    @Override
    public void removeAccessToken(AccessToken accessToken, boolean isCalledFromWriter) throws Exception {
        if (null == accessToken) {
            return;
        }

        // Outside the writer path only the cached access token is dropped and the method returns;
        // nothing is deleted from storage.
        if (!isCalledFromWriter) {
            removeAccessToken (accessToken.getAccessTokenId());
            return;
        }

        Token token = accessToken.getBaseToken();

        // The flag for the persistor is decided from the linked base token, which may be null.
        boolean deleteToken = safeToDelete(token, accessToken);
        getPersistor().deleteAccessToken(accessToken, deleteToken);
        if (!isCalledFromWriter && null != token) {
            Cache<String, Token> tCache = (Cache<String, Token>) getCacheHelper().getTokenCache();
            tCache.remove(token.getTokenId());
        }
    }

    private boolean safeToDelete(Token inToken, AccessToken inAccToken) {
        // True when there is no base token, or when the access token is not replaced, the base
        // token has no refresh token id, and this access token is the base token's current one.
        // Example: base token with refresh id present gives false even for its current access
        // token.
        return (null == inToken || (
                !inAccToken.isReplaced() &&
                Strings.isEmpty(inToken.getRefreshTokenId()) &&
                inAccToken.getAccessTokenId().equals(inToken.getAccessTokenId())
                ));
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#removeRefreshToken(com.talrero.is.oauth.config.RefreshToken)
     */
    @Override
    public void removeRefreshToken(RefreshToken refreshToken) throws Exception {
        if (null == refreshToken) {
            return;
        }

        // The stored refresh token is deleted before the cached base token is updated, so a failed
        // delete leaves the base token unchanged.
        getPersistor().deleteRefreshToken(refreshToken);

        updateAssociatedToken(refreshToken);
    }

    private void updateAssociatedToken(RefreshToken inRefreshToken) {
        String tokenId =  inRefreshToken.getTokenId();
        Cache<String, Token> cache = (Cache<String, Token>) getCacheHelper().getTokenCache();

        Token token = (Token) cache.get(tokenId);
        // Only a cached base token that still has a refresh id is changed; a missing token or an
        // already empty refresh id leaves the cache untouched.
        if (null != token && null != token.getRefreshTokenId()) {
            token.setRefreshTokenId(null);
            // The changed token is written back with put so the update goes through the cache, not
            // only through the object that was read.
            cache.put(tokenId, token);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#getRefreshToken(java.lang.String)
     */
    @Override
    public RefreshToken getRefreshToken(String refreshTokenId) {
        Cache<String, RefreshToken> cache = (Cache<String, RefreshToken>) getCacheHelper().getRefreshTokenCache();
        // A null id returns null without touching the cache, which does not accept null keys.
        return null == refreshTokenId ? null : (RefreshToken) cache.get(refreshTokenId);
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#storeRefreshToken(java.lang.String, com.talrero.is.oauth.config.RefreshToken)
     */
    @Override
    public void storeRefreshToken(
            String refreshTokenId,
            RefreshToken refreshTokenInfo) {
        Cache<String, RefreshToken> cache = (Cache<String, RefreshToken>) getCacheHelper().getRefreshTokenCache();

        try {
            cache.put(refreshTokenId, refreshTokenInfo);
            // The update flag is set only after put succeeds; if the cache writer fails, the flag
            // stays unset.
            refreshTokenInfo.setUpdate(true);
        } catch (CacheWritingException cwe) {
            // A CacheWritingException from the cache's writer is logged and swallowed, so callers
            // do not see the failed write.
            Server.logError(cwe);
            JournalLogger.logError (6, 10,
                    cwe.getLocalizedMessage());
        }
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#removeRefreshToken(java.lang.String)
     */
    @Override
    public void removeRefreshToken(String refreshTokenId) {
        if (null != refreshTokenId) {
            Cache<String, RefreshToken> cache =
                    (Cache<String, RefreshToken>) getCacheHelper().getRefreshTokenCache();
            cache.remove (refreshTokenId);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#storeScopeMapping(java.lang.String, com.talrero.is.oauth.config.Scope)
     */
    @Override
    public void storeScopeMapping(String scopeName, Scope scope) {
        Cache<String, Scope> cache = (Cache<String, Scope>) getCacheHelper().getScopeCache();

        try {
            cache.put(scopeName, scope);
            // As with refresh tokens, the update flag is set only after the put has gone through
            // the cache writer.
            scope.setUpdate(true);
        } catch (CacheWritingException cwe) {
            Server.logError(cwe);
            JournalLogger.logError (8, 10,
                    cwe.getLocalizedMessage());
        }
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#getScopeMapping(java.lang.String)
     */
    @Override
    public Scope getScopeMapping(String scopeName) {
        try {
            // Scope lookups reload the scope cache first when the reload property is set; failures
            // are logged and the current cache is used.
            reloadScopeCache();
        } catch (Exception e) {
            JournalLogger.logError(9999, 10, BundleUtil.getString(
                    BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"), "ISS.0010.9058", //$NON-NLS-1$
                    new String[] {"scopecache","getScopeMapping()"}));
        }
        Cache<String, Scope> cache = (Cache<String, Scope>) getCacheHelper().getScopeCache();

        return (Scope) cache.get(scopeName);
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#removeScopeMapping(java.lang.String)
     */
    @Override
    public void removeScopeMapping(String scopeName) {

        try {
            // The reload happens before removal, so an entry loaded by the reload is also removed.
            reloadScopeCache();
        } catch (Exception e) {
            JournalLogger.logError(9999, 10, BundleUtil.getString(
                    BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"), "ISS.0010.9058", //$NON-NLS-1$
                    new String[] {"scopecache","removeScopeMapping()"}));
        }

        Cache<String, Scope> cache = (Cache<String, Scope>) getCacheHelper().getScopeCache();
        cache.remove(scopeName);
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#listScopeMappings()
     */
    @Override
    public List<Scope> listScopeMappings() {
        try {
            reloadScopeCache();
        } catch (Exception e) {
            JournalLogger.logError(9999, 10, BundleUtil.getString(
                    BundleUtil.getBundle("com.talrero.is.resources.OAuthErrorBundle"), "ISS.0010.9058", //$NON-NLS-1$
                    new String[] {"scopecache","listScopeMappings()"}));
        }

        Cache<String, Scope> cache = (Cache<String, Scope>) getCacheHelper().getScopeCache();

        List<Scope> scopes = new ArrayList<>();

        cache.forEach(nextEntry -> scopes.add((Scope)nextEntry.getValue()));

        // An empty cache yields null rather than an empty list, so callers must check for null.
        return scopes.size() == 0 ? null : scopes;
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#removeAllScopeMappings()
     */
    @Override
    public void removeAllScopeMappings() {
        Cache<String, Scope> cache = (Cache<String, Scope>) getCacheHelper().getScopeCache();

        // Each key goes through removeScopeMapping, so with the reload property set the scope
        // cache is reloaded once per entry.
        cache.forEach(nextEntry -> removeScopeMapping((String)nextEntry.getKey()));
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#removeAllTokens()
     */
    @Override
    public void removeAllTokens() throws Exception {
        // Stored tokens are deleted first; if the persistor throws, all three caches stay as they
        // were.
        getPersistor().deleteAllTokens();
        removeAllRefreshTokens();
        removeAllAccessTokens();
        // The caches are cleared after storage, in the order refresh tokens, access tokens, base
        // tokens.
        removeAllTokensPrivate();
    }


    private void removeAllRefreshTokens() {
        Cache<String, RefreshToken> cache =
                (Cache<String, RefreshToken>) getCacheHelper().getRefreshTokenCache();
        cache.clear();
    }


    private void removeAllAccessTokens() {
        Cache<String, AccessToken> cache = (Cache<String, AccessToken>) getCacheHelper().getAccessTokenCache();
        cache.clear();
    }


    private void removeAllTokensPrivate() throws Exception {
        Cache<String, Token> cache = (Cache<String, Token>) getCacheHelper().getTokenCache();
        cache.clear();
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#listTokens(java.lang.String)
     */
    @Override
    public IData[] listTokens(String clientId) {
        // An empty client id lists tokens for all clients; otherwise only tokens whose client id
        // matches exactly.
        boolean filterByClient = !Strings.isEmpty(clientId);

        List<IData> returnData = new ArrayList<>();
        Cache<String, Token> tCache = (Cache<String, Token>) getCacheHelper().getTokenCache();

        // The row limit comes from a system property and defaults to 10000; tokens past the limit
        // are still checked for cleanup but not returned.
        int listTokensLimit = Integer.getInteger("watt.server.oauth.listtokens.maxRows", 10000);

        List<String> tokensToCleanup = new ArrayList<>();

        // Cache entries are not removed inside this loop; keys of tokens whose client is gone are
        // collected and removed after iteration.
        tCache.forEach(nextEntry -> {
            Token nextToken = (Token)nextEntry.getValue();
            Token token = null;
            if (nextToken != null) {
                IDataMap map = new IDataMap();
                // The token is looked up again by its own id, and that lookup is used for the
                // client filter and the linked ids.
                token = getToken(nextToken.getTokenId());
                if (token != null && (!filterByClient || clientId.equals(token.getClientId()))) {
                    AccessToken accessToken = getAccessToken(token.getAccessTokenId());
                    RefreshToken refreshToken = getRefreshToken(token.getRefreshTokenId());

                    tokenDetails2Map(nextToken, refreshToken, accessToken, map);

                    // getClientRegistration may reload the client cache, so with the reload
                    // property set this runs once per listed token.
                    ClientRegistration clientReg = getClientRegistration(token.getClientId());
                    if (null == clientReg) {
                        // A token whose client registration is gone is removed from the token
                        // cache after the loop; its access and refresh entries are left in place.
                        tokensToCleanup.add((String)nextEntry.getKey());
                    } else {
                        // Returning from the lambda skips only this entry; a token with neither an
                        // access nor a refresh token is left out of the listing.
                        if (accessToken == null && refreshToken == null)
                            return;
                        map.put ("client_name", clientReg.getName());
                        map.put ("client_version", clientReg.getVersion());
                        // Example: with a limit of 2 and three listable tokens, only the first two
                        // in cache iteration order are returned.
                        if (returnData.size() < listTokensLimit) {
                            returnData.add (map.getIData());
                        }
                    }
                }
            }
        });

        for (String key: tokensToCleanup) {
            tCache.remove (key);
        }

        // An empty result is returned as null, not a zero-length array.
        return returnData.size() == 0 ? null : returnData.toArray(new IData[returnData.size()]);
    }

    private void tokenDetails2Map(Token inToken, RefreshToken inRefToken, AccessToken inAccToken, IDataMap inDataMap) {
        // The base token's fields are written first, then the refresh and access token maps are
        // layered over them.
        inToken.getAsMap(inDataMap);
        if (null != inRefToken) {
            inRefToken.getAsMap(inDataMap);
        } else {
            // With no refresh token found, its id key is removed so the row does not list an id
            // for an object that is missing.
            inDataMap.remove("refresh_token_id");
        }
        if (null != inAccToken) {
            inAccToken.getAsMap(inDataMap);
        } else {
            inDataMap.remove("access_token_id");
        }
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#listAccessTokens(java.lang.String)
     */
    @Override
    public IData[] listAccessTokens(String clientId) {
        boolean filterByClient = !Strings.isEmpty(clientId);

        List<IData> returnData = new ArrayList<>();
        Cache<String, AccessToken> cache = (Cache<String, AccessToken>) getCacheHelper().getAccessTokenCache();
        List<String> tokensToCleanup = new ArrayList<>();
        // Access tokens whose base token is not cached are collected and removed from the access
        // token cache after iteration.
        cache.forEach(nextEntry -> {
            AccessToken nextAccessToken = (AccessToken)nextEntry.getValue();
            Token token = null;
            if (nextAccessToken != null) {
                token = getToken(nextAccessToken.getTokenId());
                if (null == token) {
                    tokensToCleanup.add((String)nextEntry.getKey());
                } else if (!filterByClient || clientId.equals(token.getClientId())) {
                    IData nextData = date4TokenClient(token, nextAccessToken);
                    returnData.add(nextData);
                }
            }
        });

        for (String key: tokensToCleanup) {
            cache.remove (key);
        }

        return returnData.size() == 0 ? null : returnData.toArray(new IData[returnData.size()]);
    }

    private IData date4TokenClient(Token inToken, AccessToken inAccessToken) {
        IDataMap returnMap = new IDataMap();

        ClientRegistration clientReg = getClientRegistration(inToken.getClientId());

        clientReg = getClientRegistration(inToken.getClientId());

        // The access token's fields are written first, then the client's name and version are
        // added to the same map.
        inAccessToken.getAsMap(returnMap);

        returnMap.put ("client_name", clientReg.getName());
        returnMap.put ("client_version", clientReg.getVersion());

        return returnMap.getIData();
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#listRefreshTokens(java.lang.String)
     */
    @Override
    public IData[] listRefreshTokens(String clientId) {
        boolean filterByClient = !Strings.isEmpty(clientId);

        List<IData> returnData = new ArrayList<>();
        Cache<String, RefreshToken> cache = (Cache<String, RefreshToken>) getCacheHelper().getRefreshTokenCache();
        List<String> tokensToCleanup = new ArrayList<>();

        // Refresh tokens whose base token is not cached are collected and removed from the refresh
        // token cache after iteration.
        cache.forEach(nextEntry -> {
            RefreshToken nextRefreshToken = (RefreshToken)nextEntry.getValue();
            Token token = null;
            if (nextRefreshToken != null) {
                token = getToken(nextRefreshToken.getTokenId());
                if (null == token) {
                    tokensToCleanup.add((String)nextEntry.getKey());
                } else if (!filterByClient || clientId.equals(token.getClientId())) {
                    IData nextData = data4TokenClient(token, nextRefreshToken);
                    returnData.add (nextData);
                }
            }
        });

        for (String key: tokensToCleanup) {
            cache.remove (key);
        }

        return returnData.size() == 0 ? null : returnData.toArray(new IData[returnData.size()]);
    }

    private IData data4TokenClient(Token inToken, RefreshToken inRefreshToken) {
        IDataMap returnMap = new IDataMap();

        ClientRegistration clientReg = getClientRegistration(inToken.getClientId());

        clientReg = getClientRegistration(inToken.getClientId());

        // The refresh token's fields go into the map, followed by the client's name and version.
        inRefreshToken.getAsMap(returnMap);

        returnMap.put ("client_name", clientReg.getName());
        returnMap.put ("client_version", clientReg.getVersion());

        return returnMap.getIData();
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#removeExpiredAccessTokens(int)
     */
    @Override
    public Long removeExpiredAccessTokens (int maxRows) throws Exception {
        JournalLogger.log(9999, 10, 5,
                "Removing expired OAuth access tokens from the secondary storage using persistor."); //$NON-NLS-1$
        // Expired access tokens are removed from storage only, in batches bounded by maxRows; the
        // caches are not touched here.
        Long removedTokensCount = (Long) getPersistor().expiredAccessTokensRemover().apply(maxRows);
        JournalLogger.log(9999, 10, 5,
                "Persistor removed " + (removedTokensCount != null ? removedTokensCount.toString() : "0")  //$NON-NLS-1$//$NON-NLS-2$
                + " number of tokens from the secondary storage.");  //$NON-NLS-1$
        return removedTokensCount;
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#removeExpiredAuthCodes()
     */
    @Override
    public void removeExpiredAuthCodes() throws Exception {
        // Expired auth codes are swept from storage through the persistor; the auth code cache is
        // not cleared here.
        getPersistor().removeExpiredAuthorizationCodeInformation();
    }

    /*
     * (non-Javadoc)
     * @see com.talrero.is.oauth.ConfigStore#isScopeAssoctiatedWithToken(java.lang.String)
     */
    @Override
    public boolean isScopeAssoctiatedWithToken(String scopeName) {
        // Token use of a scope is answered by the persistor, not by scanning cached tokens.
        return getPersistor().isScopeAssoctiatedWithToken(scopeName);
    }


    private void reloadClientCache() throws Exception {
        // Boolean.getBoolean reads a JVM system property, so reloads happen only when it is set to
        // true; otherwise the caches are used as they are.
        if (Boolean.getBoolean("watt.server.oauth.authCode.useCacheAndDB"))
            getCacheLoader().loadClientRegistrations();
    }

    private void reloadScopeCache() throws Exception {
        // Scope data is reloaded only under the same system property used for client reloads.
        if (Boolean.getBoolean("watt.server.oauth.authCode.useCacheAndDB"))
            getCacheLoader().loadScopeData();
    }
}
