/*
 * Passes straight through to ServiceResultsCacheConfig, so callers in the cache package get the
 * configured names, or the defaults when the properties are blank.
 */
package com.wm.app.b2b.server.cache;

import com.wm.app.b2b.server.cache.config.ServiceResultsCacheConfig;

/**
 * Names of the cache, and of its cache manager, that hold service results.
 */
public class ServiceResultsCacheUtil {

	public static String getServiceResultsCacheName() {
		return ServiceResultsCacheConfig.getServiceResultsCacheName();
	}

	public static String getServiceResultsCacheManagerName() {
		return ServiceResultsCacheConfig.getServiceResultsCacheManagerName();
	}
}
