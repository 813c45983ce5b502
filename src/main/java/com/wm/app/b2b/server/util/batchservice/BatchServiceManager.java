/*
 * Picks and holds the single batch-service store for the server. initBatchServiceManager chooses
 * the Ehcache 3 variant when the TC store is on, and the Ehcache 2 variant otherwise. Every call
 * replaces the shared instance. Subclasses supply the operations on handles, addressed by a
 * context string, and on result data, addressed by key and stored with a TTL.
 */
package com.wm.app.b2b.server.util.batchservice;

import com.talrero.is.data.Persistent;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.SAGCMManager;
import com.wm.app.b2b.server.util.batchservice.cachev2.BatchServiceManagerEhcacheV2;
import com.wm.app.b2b.server.util.batchservice.cachev3.BatchServiceExpiryPolicy;
import com.wm.app.b2b.server.util.batchservice.cachev3.BatchServiceManagerEhcacheV3;
import com.wm.data.IData;

import org.ehcache.expiry.ExpiryPolicy;

/**
 * Keeps the handles of batched service runs and the results they are read from, in the core
 * cache manager: Ehcache 3 when the TC store is enabled, else Ehcache 2.
 */
public abstract class BatchServiceManager {

	/**
	 * Written only by the synchronized initializer. It is volatile so that readers outside that
	 * lock see the newest manager.
	 */
	private static volatile BatchServiceManager instance;

	protected BatchServiceManager() throws ServiceException {
		// Runs the subclass's cache setup before any subclass field initializer or constructor
		// body, so implementations must not depend on their own fields here.
		initCacheManager();
	}

	/**
	 * (Re)binds the batch-service manager to the core caches, as at start and after the cluster
	 * is back up.
	 */
	public static synchronized BatchServiceManager initBatchServiceManager() throws ServiceException {
		// Both core caches are created before the V3 manager is built, so they already exist when
		// its setup runs. Handles never expire, and results follow BatchServiceExpiryPolicy.
		if (Persistent.isTcStoreEnabled()) {
			String mgr = CacheManagerUtil.generateCacheManagerName("Core");
			SAGCMManager.getInstance().getOrCreateCache(mgr, "IteratorHandles", String.class,
					BatchServiceHandle.class, ExpiryPolicy.NO_EXPIRY);
			SAGCMManager.getInstance().getOrCreateCache(mgr, "IteratorResults", String.class, IData.class,
					new BatchServiceExpiryPolicy());
			instance = new BatchServiceManagerEhcacheV3();
		} else {
			instance = new BatchServiceManagerEhcacheV2();
		}
		return instance;
	}

	protected abstract void initCacheManager() throws ServiceException;

	public abstract BatchServiceHandle retrieveHandle(String inContext);

	public abstract void storeHandle(BatchServiceHandle inHandle);

	public abstract BatchServiceHandle initHandle(String inSvcName, int inBatchSize, int inTTL,
			String inResultsKeyName, IData inPipeline) throws ServiceException;

	public abstract boolean isKeyInCache(String inContext);

	public abstract void removeHandle(String inHandleHandle);

	public abstract void removeHandle(BatchServiceHandle inHandle);

	public abstract IData retrieveServiceData(String inKey);

	public abstract void storeServiceData(String inKey, IData inData, int inTTL) throws ServiceException;

	public abstract void removeServiceData(String inKey);
}
