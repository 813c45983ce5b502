package com.talrero.is.oidc.cachev3;

import com.talrero.is.oidc.IdProviderCache;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.SAGCMManager;

import java.time.Duration;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

/**
 * Active OpenID requests in an ehcache 3 cache of the server store.
 */
public class IdProviderEhcacheV3 extends IdProviderCache {

    private Cache<String, String> cache;

    private synchronized Cache<String, String> getCache() {
        if (cache == null) {
            CacheManager mgr = SAGCMManager.getInstance().getCacheManager(CacheManagerUtil.generateCacheManagerName("Core"));
            cache = mgr.getCache(ACTIVE_REQUESTS_CACHE_NAME, String.class, String.class);
            if (cache == null) {
                cache = mgr.createCache(ACTIVE_REQUESTS_CACHE_NAME, CacheConfigurationBuilder
                        .newCacheConfigurationBuilder(String.class, String.class, ResourcePoolsBuilder.heap(10000))
                        .withExpiry(ExpiryPolicyBuilder.timeToLiveExpiration(Duration.ofSeconds(getTimeToLive()))));
            }
        }
        return cache;
    }

    @Override
    protected void put(String id, String request) {
        getCache().put(id, request);
    }

    @Override
    protected String remove(String id) {
        String request = getCache().get(id);
        getCache().remove(id);
        return request;
    }
}
