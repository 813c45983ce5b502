/*
 * Persists a cache of Scope values: write updates or inserts according to each Scope's isUpdate
 * flag, and delete removes the stored scope data named by the entry's String key. Errors are
 * logged with code 8 for writes or 9 for deletes and rethrown as CacheException.
 */
package com.talrero.is.oauth.cachev2.db;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.cache.OAuthPersistor;
import com.talrero.is.oauth.config.Scope;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;

public class ScopeDataWriter extends OAuthBaseWriter {

    private OAuthPersistor persistor = ConfigStore.getInstance().getPersistor();

    public ScopeDataWriter() {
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
            persistor.deleteScopeData( (String) entry.getKey());
        } catch (Throwable t){
            logException(9, t);
            throw new CacheException(t);
        }
    }


    @Override
    public void write(Element element) throws CacheException {
        if (element == null)
            return;

        try {
            // A value that is not a Scope fails this cast, and a null value fails at isUpdate;
            // both are caught and logged as code 8.
            Scope scopeData = (Scope) element.getObjectValue();
            if (scopeData.isUpdate()) {
                persistor.updateScopeData(scopeData);
            } else {
                persistor.insertScopeData(scopeData);
            }

        } catch (Throwable t) {
            logException(8, t);
            throw new CacheException(t);
        }


    }
}
