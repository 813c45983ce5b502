/*
 * Ehcache 2 CacheWriter that mirrors the authorization code cache into the persistor. Stored
 * elements go through storeAuthorizationCodeInformation and removed entries through
 * removeAuthorizationCodeInformation. Unlike the token writers, failures are logged and then
 * rethrown as CacheException, so the cache operation that triggered them fails too.
 */
package com.talrero.is.oauth.cachev3.db;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.oauth.cache.OAuthPersistor;
import com.talrero.is.oauth.cachev2.db.OAuthBaseWriter;
import com.talrero.is.oauth.config.AuthCode;

import net.sf.ehcache.CacheEntry;
import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.writer.CacheWriter;

/**
 * The CacheWriter for the authorization code.
 */
public class AuthorizationCodeWriter extends OAuthBaseWriter {

    private OAuthPersistor persistor;
    
    public AuthorizationCodeWriter() {
        // The persistor is captured once here, so this writer keeps using it even if ConfigStore
        // later returns a different one.
        this.persistor = ConfigStore.getInstance().getPersistor();
    }
    
    /* (non-Javadoc)
     * @see net.sf.ehcache.writer.CacheWriter#clone(net.sf.ehcache.Ehcache)
     */
    @Override
    public CacheWriter clone(Ehcache arg0) throws CloneNotSupportedException {
        throw new CloneNotSupportedException();
    }
    
    /* (non-Javadoc)
     * @see net.sf.ehcache.writer.CacheWriter#delete(net.sf.ehcache.CacheEntry)
     */
    @Override
    public void delete(CacheEntry inEntry) throws CacheException {
        if (inEntry == null) {
            return;
        }
        
        try {
            this.persistor.removeAuthorizationCodeInformation(inEntry.getKey().toString());
        }
        catch(Throwable t) {
            logException(19, t);
            throw new CacheException(t);
        }
    }

    /* (non-Javadoc)
     * @see net.sf.ehcache.writer.CacheWriter#write(net.sf.ehcache.Element)
     */
    @Override
    public void write(Element inElement) throws CacheException {
        if (inElement == null) {
            return;
        }
        
        try {
            // The stored row is keyed by the code inside the AuthCode, not by the element key. A
            // value of another type fails the cast and surfaces as a CacheException.
            AuthCode authInfo = (AuthCode)inElement.getObjectValue();
            
            this.persistor.storeAuthorizationCodeInformation(
                    authInfo.getAuthCode(),
                    authInfo);
        }
        catch(Throwable t) {
            logException(20, t);
            throw new CacheException(t);
        }
    }
}
