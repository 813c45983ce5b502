/*
 * Ehcache calls this listener on each change to a cache of vault secrets. Every callback writes
 * one trace entry through VaultLogUtil naming the cache, the event and, when an element is given,
 * its key.
 */
package com.talrero.is.vault.spi;

import com.talrero.is.vault.logging.VaultLogUtil;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;

/**
 * Traces what happens to the secrets cached from a vault (never their values).
 */
public class VaultSecretCacheEventListener implements CacheEventListener, Cloneable {

    private final String cacheName;

    public VaultSecretCacheEventListener(String cacheName) {
        this.cacheName = cacheName;
    }

    private void trace(String what, Element e) {
        // A null element, as in notifyRemoveAll, adds no key, giving for example "Vault secrets
        // cache c: cleared".
        VaultLogUtil.trace("Vault secrets cache " + cacheName + ": " + what + (e == null ? "" : " " + e.getObjectKey()));
    }

    public void notifyElementRemoved(Ehcache cache, Element e) throws CacheException { trace("removed", e);}
    public void notifyElementPut(Ehcache cache, Element e) throws CacheException     { trace("put", e);}
    public void notifyElementUpdated(Ehcache cache, Element e) throws CacheException { trace("updated", e);}
    public void notifyElementExpired(Ehcache cache, Element e)                       { trace("expired", e);}
    public void notifyElementEvicted(Ehcache cache, Element e)                       { trace("evicted", e);}
    public void notifyRemoveAll(Ehcache cache)                                       { trace("cleared", null);}
    public void dispose() {
    }

    /**
     * The shallow copy shares cacheName, an immutable string, so every clone logs under the same
     * name.
     */
    public Object clone() throws CloneNotSupportedException {
        return super.clone();
    }
}
