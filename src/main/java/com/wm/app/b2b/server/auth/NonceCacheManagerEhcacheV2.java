package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.cache.config.CacheManagerConfig;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/**
 * Issued digest nonces in an ehcache 2 cache of the server's core cache manager; an entry
 * idles out after the session timeout.
 */
public class NonceCacheManagerEhcacheV2 extends NonceCacheManager {

	private Cache cache;

	protected NonceCacheManagerEhcacheV2() {
		super();
	}

	private synchronized Cache getCache() {
		if (cache == null) {
			try {
				String name = getCacheManagerName();
				if (!CacheManagerConfig.cacheManagerExists(name)) {
					CacheManagerConfig.reloadConfiguration(name.replace('.', '-'));
				}
				CacheManager mgr = CacheManagerConfig.getCacheManager(name);
				if (!mgr.cacheExists(NONCE_CACHE_NAME)) {
					mgr.addCache(NONCE_CACHE_NAME);
				}
				cache = mgr.getCache(NONCE_CACHE_NAME);
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		return cache;
	}

	@Override
	public void put(String key, NonceInfo nonce) {
		Element e = new Element(key, nonce);
		e.setTimeToIdle(getTimeToIdle());
		getCache().put(e);
	}

	@Override
	public boolean remove(String key) {
		return getCache().remove(key);
	}

	@Override
	public NonceInfo get(String key) {
		Element e = getCache().get(key);
		return e == null ? null : (NonceInfo) e.getObjectValue();
	}
}
