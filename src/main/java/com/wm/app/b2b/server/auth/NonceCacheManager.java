/*
 * Provides one process-wide nonce cache whose implementation is picked at first use: an Ehcache v3
 * variant when the TC store is enabled, otherwise an Ehcache v2 variant. Subclasses supply put,
 * get and remove keyed by string.
 */
package com.wm.app.b2b.server.auth;

import com.talrero.is.data.Persistent;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cluster.ClusterManager;

public abstract class NonceCacheManager {

	private final static String TIMEOUT_PROP_NAME_CLUSTER = "watt.server.cluster.SessTimeout";
	private final static String TIMEOUT_PROP_NAME = "watt.server.clientTimeout";	

	private static NonceCacheManager instance = null;
	/**
	 * In seconds; stays 600 until the first instance is built, after which the constructor
	 * overwrites it.
	 */
	private static int timeToIdle = 600;
	
	protected final static String NONCE_CACHE_NAME = "NonceCache";

	private String cmName = null;

	protected NonceCacheManager() {
		cmName = CacheManagerUtil.generateCacheManagerName("Core");
		timeToIdle = initTTI();
	}

	/**
	 * Reads the timeout in minutes from a system property and converts it to seconds; for example
	 * the non-cluster default of 10 gives 600, and the cluster default of 60 gives 3600.
	 */
	private int initTTI() {
		int propVal = 0;
		if (ClusterManager.isClusterAware()) {
			propVal = Integer.getInteger(TIMEOUT_PROP_NAME_CLUSTER, 60);
		} else {
			propVal = Integer.getInteger(TIMEOUT_PROP_NAME, 10);
		}

		return (propVal * 60); //return sec
	}

	public static NonceCacheManager getInstance() {
		if (null == instance) {
			synchronized (NonceCacheManager.class) {
				if (null == instance) {
					instance = createCacheManager();
				}
			}
		}
		return instance;
	}

	private static NonceCacheManager createCacheManager() {
		return Persistent.isTcStoreEnabled() ? new NonceCacheManagerEhcacheV3(): new NonceCacheManagerEhcacheV2();
	}

	protected String getCacheManagerName() {
		return cmName;
	}

	public static int getTimeToIdle() {
		return timeToIdle;
	}

	public abstract void put(String key, NonceInfo nonce);
	public abstract boolean remove(String key);
	public abstract NonceInfo get(String key);

}
