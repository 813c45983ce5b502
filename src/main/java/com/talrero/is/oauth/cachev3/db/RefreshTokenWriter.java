/*
 * Write-through hook for the refresh token cache. write persists the token through the
 * OAuthPersistor from ConfigStore, while delete hands removal to ConfigStore.removeRefreshToken.
 * Any failure is logged and swallowed, so the cache operation completes regardless.
 */
package com.talrero.is.oauth.cachev3.db;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.cache.OAuthPersistor;
import com.talrero.is.oauth.config.RefreshToken;

import org.ehcache.spi.loaderwriter.CacheLoaderWriter;

/**
 * The CacheWriter for the refresh tokens.
 */
public class RefreshTokenWriter implements CacheLoaderWriter<String, RefreshToken> {

    /* (non-Javadoc)
     * @see org.ehcache.spi.loaderwriter.CacheLoaderWriter#delete(java.lang.Object)
     */
    @Override
    public void delete(String inTokenId) {
        // A null id has no token to remove, so it is ignored.
        if (inTokenId == null) {
            return;
        }
        
        // Removal is delegated only when ConfigStore still returns a token for the id, so deleting
        // an unknown id does nothing.
        try {
            /* check if the token is still in the cache */
            RefreshToken target = ConfigStore.getInstance().getRefreshToken(inTokenId);
            if (target != null) {
                ConfigStore.getInstance().removeRefreshToken(target);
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
    public void write(String inTokenId, RefreshToken inToken) {
        if (inTokenId == null) {
            return;
        }
        
        try {
            OAuthPersistor persistor =  ConfigStore.getInstance().getPersistor();
            // isUpdate selects update for a token already persisted and insert for a new one. A
            // null token throws inside the try and is only logged.
            if (inToken.isUpdate()) {
                persistor.updateRefreshToken(inToken);
            } else {
                persistor.insertRefreshToken(inToken);
            }
        }
        catch(Throwable t) {
            OAuthPersistor.logException(6, t);
        }
    }

    /* (non-Javadoc)
     * @see org.ehcache.spi.loaderwriter.CacheLoaderWriter#load(java.lang.Object)
     */
    @Override
    public RefreshToken load(String inKey) throws Exception {
        /* our writer does not support loading */
        return null;
    }

}
