/*
 * Keeps the persistent store in step with a cache of ClientRegistration values: write picks update
 * or insert from each value's own isUpdate flag, and delete removes a registration by the entry's
 * String key. Failures are logged with code 4 on write and 5 on delete, then rethrown as
 * CacheException.
 */
package com.talrero.is.oauth.cachev2.db;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.cache.OAuthPersistor;
import com.talrero.is.oauth.config.ClientRegistration;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;

public class ClientRegistrationWriter extends OAuthBaseWriter {

    private OAuthPersistor persistor = ConfigStore.getInstance().getPersistor();

    public ClientRegistrationWriter() {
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
            // The cast to String sits inside the try, so a key of another type is logged as code 5
            // and rethrown.
            persistor.deleteClientRegistration( (String) entry.getKey());
        } catch (Throwable t){
            logException(5, t);
            throw new CacheException(t);
        }
    }


    @Override
    public void write(Element element) throws CacheException {
        if (element == null)
            return;

        try {
            ClientRegistration clientReg = (ClientRegistration) element.getObjectValue();
            // The flag comes from the value itself, so whoever puts the registration in the cache
            // decides between update and insert.
            if (clientReg.isUpdate()) {
                persistor.updateClientRegistration(clientReg);
            } else {
                persistor.insertClientRegistration(clientReg);
            }

        } catch (Throwable t) {
            logException(4, t);
            throw new CacheException(t);
        }
    }
}
