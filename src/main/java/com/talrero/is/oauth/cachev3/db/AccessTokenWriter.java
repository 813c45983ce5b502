/*
 * Write-through hook for the access token cache. Ehcache calls write when an entry is stored and
 * delete when one is removed, and both forward the work using ConfigStore at the time of the call.
 * Failures are logged and swallowed, so a persistence error never reaches the cache operation that
 * triggered it.
 */
package com.talrero.is.oauth.cachev3.db;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.cache.OAuthPersistor;
import com.talrero.is.oauth.config.AccessToken;

import org.ehcache.spi.loaderwriter.CacheLoaderWriter;

/**
 * The CacheWriter for the access tokens.
 */
public class AccessTokenWriter implements CacheLoaderWriter<String, AccessToken> {

    /* (non-Javadoc)
     * @see org.ehcache.spi.loaderwriter.CacheLoaderWriter#delete(java.lang.Object)
     */
    @Override
    public void delete(String inTokenId) {
        // A null key has nothing to look up or persist, so it is ignored.
        if (inTokenId == null) {
            return;
        }
        
        try {
            /* check if the token is still in the cache */
            AccessToken target = ConfigStore.getInstance().getAccessToken(inTokenId);
            if (target != null) {
                ConfigStore.getInstance().removeAccessToken(target, true);
            }
        }
        catch(Throwable t) {
            OAuthPersistor.logException(5, t);
        }
    }

    /* (non-Javadoc)
     * @see org.ehcache.spi.loaderwriter.CacheLoaderWriter#write(java.lang.Object, java.lang.Object)
     */
    @Override
    public void write(String inTokenId, AccessToken inToken) {
        if (inTokenId == null) {
            return;
        }
        
        try {
            OAuthPersistor persistor = ConfigStore.getInstance().getPersistor();
            // isUpdate on the token picks the statement: a token already persisted is updated, and
            // a new one is inserted. A null token fails here and is only logged.
            if (inToken.isUpdate()) {
                persistor.updateAccessToken(inToken);
            } else {
                persistor.insertAccessToken(inToken);
            }
        }
        catch(Throwable t) {
            OAuthPersistor.logException(2, t);
        }
    }

    /* (non-Javadoc)
     * @see org.ehcache.spi.loaderwriter.CacheLoaderWriter#load(java.lang.Object)
     */
    @Override
    public AccessToken load(String inKey) throws Exception {
        /* our writer does not support loading */
        return null;
    }
}
