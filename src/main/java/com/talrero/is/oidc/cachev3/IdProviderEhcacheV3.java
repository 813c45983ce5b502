/*
 * Backs the active-request store with a typed ehcache 3 cache from SAGCMManager in the "Core"
 * cache manager. The cache is created on first use with one time-to-live expiry for all of its
 * entries.
 */
package com.talrero.is.oidc.cachev3;

import com.talrero.is.oidc.IdProviderCache;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.SAGCMManager;

import java.time.Duration;

import org.ehcache.Cache;
import org.ehcache.config.builders.ExpiryPolicyBuilder;

/**
 * Active OpenID requests in an ehcache 3 cache of the server store.
 */
public class IdProviderEhcacheV3 extends IdProviderCache {

    private Cache<String, String> cache;

    /**
     * The expiry is built from getTimeToLive at this moment only, so all entries share that
     * duration and later property changes are not picked up.
     */
    private synchronized Cache<String, String> getCache() {
        if (cache == null) {
            cache = SAGCMManager.getInstance().getOrCreateCache(CacheManagerUtil.generateCacheManagerName("Core"),
                    ACTIVE_REQUESTS_CACHE_NAME, String.class, String.class,
                    ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(getTimeToLive())));
        }
        return cache;
    }

    @Override
    protected void put(String id, String request) {
        getCache().put(id, request);
    }

    @Override
    protected String remove(String id) {
        // get gives null for absent or expired keys; remove is called either way, which does no
        // harm for a missing key.
        String request = getCache().get(id);
        getCache().remove(id);
        return request;
    }
}
