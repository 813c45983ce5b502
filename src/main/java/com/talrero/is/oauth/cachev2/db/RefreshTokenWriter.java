package com.talrero.is.oauth.cachev2.db;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.cache.OAuthPersistor;
import com.talrero.is.oauth.config.RefreshToken;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;

/**
 * Ehcache writer that mirrors refresh-token changes into the OAuth persistor.
 */
public class RefreshTokenWriter extends OAuthBaseWriter {

    private OAuthPersistor persistor = ConfigStore.getInstance().getPersistor();

    public RefreshTokenWriter() {
    }


    @Override
    public CacheWriter clone(Ehcache cache) throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }


    @Override
    public void delete(CacheEntry entry) throws CacheException {
        if (entry == null)
            return;

        // Delete needs the full token, not just the key: an entry whose key is no longer cached
        // carries no element, and its token is then read from the store by the key. The cast sits
        // outside the try and its failure skips the code-7 log.
        Element element = entry.getElement();
        RefreshToken refreshToken = element == null ? null : (RefreshToken) element.getObjectValue();

        try {
            if (refreshToken == null)
                refreshToken = persistor.getLazyRefreshTokenLoader().apply((String) entry.getKey());
            // Removal is routed through ConfigStore rather than straight to the persistor.
            ConfigStore.getInstance().removeRefreshToken(refreshToken);
        } catch (Throwable t){
            logException(7, t);
            throw new CacheException(t);
        }
    }


    @Override
    public void write(Element element) throws CacheException {
        if (element == null)
            return;

        try {
            RefreshToken refreshToken = (RefreshToken) element.getObjectValue();
            // The update flag on the token selects UPDATE or INSERT; codes 6 and 7 mark write and
            // delete failures.
            if (refreshToken.isUpdate()) {
                persistor.updateRefreshToken(refreshToken);
            } else {
                persistor.insertRefreshToken(refreshToken);
            }

        } catch (Throwable t) {
            logException(6, t);
            throw new CacheException(t);
        }
    }
}
