package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.cache.config.SAGCMManager;

import java.time.Duration;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ExpiryPolicyBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

/**
 * Issued digest nonces in an ehcache 3 cache of the server store; an entry idles out after
 * the session timeout.
 */
public class NonceCacheManagerEhcacheV3 extends NonceCacheManager {

	private Cache<String, NonceInfo> cache;

	protected NonceCacheManagerEhcacheV3() {
		super();
	}

	private synchronized Cache<String, NonceInfo> getCache() {
		if (cache == null) {
			CacheManager mgr = SAGCMManager.getInstance().getCacheManager(getCacheManagerName());
			cache = mgr.getCache(NONCE_CACHE_NAME, String.class, NonceInfo.class);
			if (cache == null) {
				cache = mgr.createCache(NONCE_CACHE_NAME, CacheConfigurationBuilder
						.newCacheConfigurationBuilder(String.class, NonceInfo.class, ResourcePoolsBuilder.heap(10000))
						.withExpiry(ExpiryPolicyBuilder.timeToIdleExpiration(Duration.ofSeconds(getTimeToIdle()))));
			}
		}
		return cache;
	}

	@Override
	public void put(String key, NonceInfo nonce) {
		getCache().put(key, nonce);
	}

	@Override
	public boolean remove(String key) {
		boolean present = getCache().containsKey(key);
		getCache().remove(key);
		return present;
	}

	@Override
	public NonceInfo get(String key) {
		return getCache().get(key);
	}
}
