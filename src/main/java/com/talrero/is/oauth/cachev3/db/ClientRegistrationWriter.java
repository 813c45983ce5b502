/*
 * Write-through hook for the client registration cache that forwards each delete and write to the
 * OAuthPersistor taken from ConfigStore on every call. Errors are logged and not rethrown, so a
 * failed database operation still leaves the cache change in place.
 */
package com.talrero.is.oauth.cachev3.db;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.cache.OAuthPersistor;
import com.talrero.is.oauth.config.ClientRegistration;

import org.ehcache.spi.loaderwriter.CacheLoaderWriter;

/**
 * The CacheWriter for the client registrations.
 */
public class ClientRegistrationWriter implements CacheLoaderWriter<String, ClientRegistration> {

    /* (non-Javadoc)
     * @see org.ehcache.spi.loaderwriter.CacheLoaderWriter#delete(java.lang.Object)
     */
    @Override
    public void delete(String inClientId) {
        if (inClientId == null) {
            return;
        }
        
        // Unlike the access token and scope writers, the registration is deleted by id without
        // first checking that ConfigStore still knows it.
        try {
            OAuthPersistor persistor =  ConfigStore.getInstance().getPersistor();
            persistor.deleteClientRegistration(inClientId);
        }
        catch(Throwable t) {
            OAuthPersistor.logException(5, t);
        }
    }

    /* (non-Javadoc)
     * @see org.ehcache.spi.loaderwriter.CacheLoaderWriter#write(java.lang.Object, java.lang.Object)
     */
    @Override
    public void write(String inClientId, ClientRegistration inClientReg) {
        if (inClientId == null) {
            return;
        }
        
        try {
            OAuthPersistor persistor =  ConfigStore.getInstance().getPersistor();
            // isUpdate decides between updating an existing row and inserting a new registration.
            // A null registration throws here and is only logged.
            if (inClientReg.isUpdate()) {
                persistor.updateClientRegistration(inClientReg);
            } else {
                persistor.insertClientRegistration(inClientReg);
            }
        }
        catch(Throwable t) {
            OAuthPersistor.logException(4, t);
        }
    }

    /* (non-Javadoc)
     * @see org.ehcache.spi.loaderwriter.CacheLoaderWriter#load(java.lang.Object)
     */
    @Override
    public ClientRegistration load(String inKey) throws Exception {
        /* our writer does not support loading */
        return null;
    }

}
