/*
 * Stores NonceInfo entries under their keys in a lazily fetched ehcache 2 cache, giving each entry
 * its own idle expiry as it is put.
 */
package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.cache.CacheManagerUtil;

import net.sf.ehcache.Cache;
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

	/**
	 * Synchronized so that concurrent first calls look the cache up only once; later calls reuse
	 * the field.
	 */
	private synchronized Cache getCache() {
		if (cache == null) {
			cache = CacheManagerUtil.getOrAddCache(getCacheManagerName(), NONCE_CACHE_NAME);
		}
		return cache;
	}

	@Override
	public void put(String key, NonceInfo nonce) {
		Element e = new Element(key, nonce);
		// The idle time is set per element at each put, so a changed setting applies to nonces
		// stored afterwards.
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
		// Null both for a missing key and for an entry ehcache has already expired.
		return e == null ? null : (NonceInfo) e.getObjectValue();
	}
}
