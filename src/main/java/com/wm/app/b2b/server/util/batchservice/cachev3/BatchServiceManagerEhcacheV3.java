/*
 * Ehcache 3 form of the batch-service manager. The same two caches come from the cache manager
 * named for Core: IteratorHandles holds BatchServiceHandle objects by handle string, and
 * IteratorResults holds result IData by cache key. The caches are typed, and get returns null for
 * an absent or expired entry, so there is no isKeyInCache check and no Element unwrapping.
 * initCacheManager must run before any other method, since all of them use the fields it sets.
 */
package com.wm.app.b2b.server.util.batchservice.cachev3;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.config.SAGCMManager;
import com.wm.app.b2b.server.util.batchservice.BatchServiceHandle;
import com.wm.app.b2b.server.util.batchservice.BatchServiceManager;
import com.wm.app.b2b.server.util.batchservice.resources.BatchServiceExceptionBundle;
import com.wm.data.IData;

import org.ehcache.Cache;
import org.ehcache.CacheManager;

public class BatchServiceManagerEhcacheV3 extends BatchServiceManager {

	private CacheManager cmgr;
	private Cache<String, BatchServiceHandle> handles;
	private Cache<String, IData> services;

	public BatchServiceManagerEhcacheV3() throws ServiceException {
		super();
	}

	@Override
	protected void initCacheManager() throws ServiceException {
		String cacheMgrName = CacheManagerUtil.generateCacheManagerName("Core");
		cmgr = SAGCMManager.getInstance().getCacheManager(cacheMgrName);
		handles = cmgr.getCache("IteratorHandles", String.class,
				BatchServiceHandle.class);
		services = cmgr.getCache("IteratorResults", String.class, IData.class);
}
	
	/**
	 * The results entry is removed under the handle's own cache key. If the handle is already
	 * gone, nothing is removed, and any results stored for it stay in IteratorResults.
	 */
	public void removeBatchSvc(String inHandle) throws ServiceException{
		BatchServiceHandle cachedHandle = handles.get(inHandle);
		if (cachedHandle != null) {
			handles.remove(inHandle);
			services.remove(cachedHandle.getCacheKey());
		}
		
	}
	

	@Override
	public BatchServiceHandle retrieveHandle(String inContext) {
		return handles.get(inContext);
	}

	@Override
	public void storeHandle(BatchServiceHandle inHandle) {
		if (inHandle != null) {
			handles.put(inHandle.getHandle(), inHandle);
		}
	}

	@Override
	public BatchServiceHandle initHandle(String inSvcName, int inBatchSize, int inTTL, String inResultsKeyName,
										IData inPipeline) throws ServiceException {
		BatchServiceHandle returnHandle = new BatchServiceHandle(inSvcName, inBatchSize, inTTL);
		returnHandle.setResultSetKey(inResultsKeyName);
		returnHandle.createBatches(this, inPipeline);
		return returnHandle;
	}

	@Override
	public boolean isKeyInCache(String inContext) {
		BatchServiceHandle cachedHandle = handles.get(inContext);
		return cachedHandle != null;
	}

	@Override
	public void removeHandle(String inHandleHandle) {
		if (inHandleHandle != null) {
			handles.remove(inHandleHandle);
		}
	}
	
	@Override
	public void removeHandle(BatchServiceHandle inHandle) {
		if (inHandle != null) {
			handles.remove(inHandle.getHandle());
		}
	}

	@Override
	public IData retrieveServiceData(String inKey) {
		return services.get(inKey);
	}

	/**
	 * A positive TTL is rejected with EHCACHE_V3_UNSUPPORTED_OPERATION, naming the key, because
	 * entries here cannot carry their own TTL. Data is stored only with a TTL of 0 or less. A null
	 * key or null data is ignored without error.
	 */
	@Override
	public void storeServiceData(String inKey, IData inData, int inTTL) throws ServiceException {
		if (inKey != null && inData != null) {
			if (inTTL > 0) {
				throw new ServiceException(BatchServiceManagerEhcacheV3.class,
						BatchServiceExceptionBundle.EHCACHE_V3_UNSUPPORTED_OPERATION, "ContextID", inKey);
			} else {
				services.put(inKey, inData);
			}
		}
		
	}

	@Override
	public void removeServiceData(String inKey) {
		if (inKey != null) {
			services.remove(inKey);
		}		
	}

}
