/*
 * Write-through hook for the scope cache that persists stored scopes and deletes removed ones
 * through the OAuthPersistor taken from ConfigStore on each call. Exceptions, including those from
 * a null scope, are logged and not rethrown, so persistence never fails the cache operation
 * itself.
 */
package com.talrero.is.oauth.cachev3.db;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.cache.OAuthPersistor;
import com.talrero.is.oauth.config.Scope;

import org.ehcache.spi.loaderwriter.CacheLoaderWriter;

/**
 * The CacheWriter for the scope data.
 */
public class ScopeDataWriter implements CacheLoaderWriter<String, Scope> {

    /* (non-Javadoc)
     * @see org.ehcache.spi.loaderwriter.CacheLoaderWriter#delete(java.lang.Object)
     */
    @Override
    public void delete(String inScopeName) {
        if (inScopeName == null) {
            return;
        }
        
        try {
            /* only delete the persisted scope data if the scope mapping is still known */
            Scope target = ConfigStore.getInstance().getScopeMapping(inScopeName);
            if (target != null) {
                OAuthPersistor persistor =  ConfigStore.getInstance().getPersistor();
                // The row is deleted by name, not by the Scope object found in the lookup.
                persistor.deleteScopeData(inScopeName);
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
    public void write(String inScopeName, Scope inScope) {
        // A null name cannot key a row, so nothing is written.
        if (inScopeName == null) {
            return;
        }
        
        try {
            OAuthPersistor persistor =  ConfigStore.getInstance().getPersistor();
            // isUpdate picks between updating an existing scope row and inserting a new one.
            if (inScope.isUpdate()) {
                persistor.updateScopeData(inScope);
            } else {
                persistor.insertScopeData(inScope);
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
    public Scope load(String inKey) throws Exception {
        /* our writer does not support loading */
        return null;
    }
}
