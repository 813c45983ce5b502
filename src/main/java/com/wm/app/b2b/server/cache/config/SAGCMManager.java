/*
 * Keeps one process-wide set of ehcache managers keyed by name. A manager is built on first
 * request and then kept, and caches inside it are made on demand with a heap limit and the
 * caller's expiry. Nothing in this class closes a manager.
 */
package com.wm.app.b2b.server.cache.config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.CacheManagerBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;
import org.ehcache.expiry.ExpiryPolicy;

/**
 * The server's ehcache 3 cache managers (used with the cache store), by name.
 */
public class SAGCMManager {

    private static final SAGCMManager instance = new SAGCMManager();

    private final Map<String, CacheManager> managers = new ConcurrentHashMap<String, CacheManager>();

    public static SAGCMManager getInstance() {
        return instance;
    }

    /** The cache manager of the name, started on first use. */
    public CacheManager getCacheManager(String name) {
        // computeIfAbsent builds at most one manager per name, even under concurrent calls.
        // build(true) returns the manager already initialised, so createCache can be called at
        // once. The name only keys the map; the manager itself is not named.
        return managers.computeIfAbsent(name, n -> CacheManagerBuilder.newCacheManagerBuilder().build(true));
    }

    /** The cache of the name in the cache manager of the name, made on first use with the expiry. */
    public <K, V> Cache<K, V> getOrCreateCache(String managerName, String cacheName, Class<K> keyType,
            Class<V> valueType, ExpiryPolicy<? super K, ? super V> expiry) {
        CacheManager mgr = getCacheManager(managerName);
        // getCache gives null when no cache has that alias. If a cache exists under other key or
        // value types, it throws instead.
        Cache<K, V> cache = mgr.getCache(cacheName, keyType, valueType);
        if (cache == null) {
            // The capacity is 10000 entries on the heap. The expiry passed in applies only when
            // this call creates the cache, not when the cache already existed.
            cache = mgr.createCache(cacheName, CacheConfigurationBuilder
                    .newCacheConfigurationBuilder(keyType, valueType, ResourcePoolsBuilder.heap(10000))
                    .withExpiry(expiry));
        }
        return cache;
    }
}
