/*
 * Mirrors a cache of authorization codes into the persistent store: write stores each AuthCode
 * under its own code string, and delete removes the stored record named by the entry's key. Any
 * failure is logged with code 20 for writes or 19 for deletes, then rethrown as CacheException, so
 * the cache operation fails too.
 */
package com.talrero.is.oauth.cachev2.db;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.cache.OAuthPersistor;
import com.talrero.is.oauth.config.AuthCode;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;

public class AuthorizationCodeWriter extends OAuthBaseWriter{

    private OAuthPersistor persistor = ConfigStore.getInstance().getPersistor();

    public AuthorizationCodeWriter() {
    }


    @Override
    public CacheWriter clone(Ehcache cache) throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }


    @Override
    public void delete(CacheEntry entry) throws CacheException {
        if (entry == null)
            return;

        try {
            // The key is converted with toString inside the try, so a null key raises an exception
            // that is logged as code 19.
            persistor.removeAuthorizationCodeInformation(entry.getKey().toString());
        } catch (Throwable t){
            logException(19, t);
            throw new CacheException(t);
        }
    }


    @Override
    public void write(Element element) throws CacheException {
        if (element == null)
            return;

        try {
            // authorization code is never updated, it is always inserted.
            AuthCode authInfo = (AuthCode) element.getObjectValue();
            // The record is keyed by the code string carried in the value, not by the cache key.
            persistor.storeAuthorizationCodeInformation(authInfo.getAuthCode(), authInfo);
        } catch (Throwable t) {
            logException(20, t);
            throw new CacheException(t);
        }
    }

}
