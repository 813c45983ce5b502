package com.talrero.is.oauth.cachev2.db;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.cache.OAuthPersistor;
import com.talrero.is.oauth.config.AccessToken;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;

/**
 * Ehcache writer that mirrors access-token cache writes and deletes into the OAuth persistor, so
 * the cache and the store stay in step.
 */
public class AccessTokenWriter extends OAuthBaseWriter {

    /**
     * Resolved once when the writer is constructed, so the ConfigStore must already hold its
     * persistor by then.
     */
    private OAuthPersistor persistor = ConfigStore.getInstance().getPersistor();

    public AccessTokenWriter() {
    }


    @Override
    public CacheWriter clone(Ehcache cache) throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }


    @Override
    public void delete(CacheEntry entry) throws CacheException {
        if (entry == null)
            return;
        Element element = entry.getElement();
        // Cast sits outside the try, so a wrong value type escapes as ClassCastException without
        // the code-3 log. An entry whose key is no longer cached carries no element, and its token
        // is then read from the store by the key.
        AccessToken accessToken = element == null ? null : (AccessToken) element.getObjectValue();
        try {
            if (accessToken == null)
                accessToken = persistor.getLazyAccessTokenLoader().apply((String) entry.getKey());
            // Removal goes through ConfigStore rather than the persistor field, passing true as
            // its second argument.
            ConfigStore.getInstance().removeAccessToken(accessToken, true);
        } catch (Throwable t){
            logException(3, t);
            throw new CacheException(t);
        }
    }


    @Override
    public void write(Element element) throws CacheException {
        if (element == null)
            return;

        try {
            AccessToken accessToken = (AccessToken) element.getObjectValue();
            // The token's own update flag picks UPDATE or INSERT; a wrong flag makes the store
            // call fail.
            if (accessToken.isUpdate()) {
                persistor.updateAccessToken(accessToken);
            } else {
                persistor.insertAccessToken(accessToken);
            }

        } catch (Throwable t) {
            logException(2, t);
            throw new CacheException(t);
        }
    }
}
