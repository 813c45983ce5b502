/*
 * Backs the active-request store with an ehcache 2 Cache, found or added by name in the "Core"
 * cache manager on first use; each element carries its own time to live.
 */
package com.talrero.is.oidc.cachev2;

import com.talrero.is.oidc.IdProviderCache;
import com.wm.app.b2b.server.cache.CacheManagerUtil;

import net.sf.ehcache.Cache;
import net.sf.ehcache.Element;

/**
 * Active OpenID requests in an ehcache 2 cache of the server's core cache manager.
 */
public class IdProviderEhcacheV2 extends IdProviderCache {

    private Cache cache;

    /**
     * Synchronized lazy lookup, so the cache is fetched once and later calls reuse the field.
     */
    private synchronized Cache getCache() {
        if (cache == null) {
            cache = CacheManagerUtil.getOrAddCache(CacheManagerUtil.generateCacheManagerName("Core"), ACTIVE_REQUESTS_CACHE_NAME);
        }
        return cache;
    }

    @Override
    protected void put(String id, String request) {
        Element e = new Element(id, request);
        // The timeout is set on each element as it is put, so a changed property applies to new
        // entries only.
        e.setTimeToLive(getTimeToLive());
        getCache().put(e);
    }

    @Override
    protected String remove(String id) {
        // An absent or expired entry returns null without a removal; otherwise the entry is
        // removed and its string returned.
        Element e = getCache().get(id);
        if (e == null) {
            return null;
        }
        getCache().remove(id);
        return (String) e.getObjectValue();
    }
}
