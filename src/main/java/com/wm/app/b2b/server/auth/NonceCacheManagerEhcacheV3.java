/*
 * Keeps the same nonce store as the ehcache 2 variant, but on an ehcache 3 cache. Its idle expiry
 * is fixed by the policy given when the cache is first obtained.
 */
package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.cache.config.SAGCMManager;

import java.time.Duration;

import org.ehcache.Cache;
import org.ehcache.config.builders.ExpiryPolicyBuilder;

/**
 * Issued digest nonces in an ehcache 3 cache of the server store; an entry idles out after
 * the session timeout.
 */
public class NonceCacheManagerEhcacheV3 extends NonceCacheManager {

	private Cache<String, NonceInfo> cache;

	protected NonceCacheManagerEhcacheV3() {
		super();
	}

	/**
	 * Lazy and synchronized. The expiry policy is built from the idle time read at this first
	 * call, and put sets no per-entry expiry.
	 */
	private synchronized Cache<String, NonceInfo> getCache() {
		if (cache == null) {
			cache = SAGCMManager.getInstance().getOrCreateCache(getCacheManagerName(), NONCE_CACHE_NAME, String.class,
					NonceInfo.class, ExpiryPolicyBuilder.timeToIdleExpiration(Duration.ofSeconds(getTimeToIdle())));
		}
		return cache;
	}

	@Override
	public void put(String key, NonceInfo nonce) {
		getCache().put(key, nonce);
	}

	@Override
	public boolean remove(String key) {
		// Ehcache 3's remove returns nothing, so presence is checked first to give the boolean the
		// base class expects.
		boolean present = getCache().containsKey(key);
		getCache().remove(key);
		return present;
	}

	@Override
	public NonceInfo get(String key) {
		return getCache().get(key);
	}
}
