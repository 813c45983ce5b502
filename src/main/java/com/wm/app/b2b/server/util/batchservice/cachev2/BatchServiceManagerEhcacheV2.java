/*
 * Keeps batch-service iterator state in two Ehcache 2 caches from the core cache manager:
 * IteratorHandles maps a handle string to its BatchServiceHandle, and IteratorResults maps a
 * handle's cache key to the IData of results. initCacheManager must run first, because every other
 * method uses the handles and services fields it sets. initHandle builds a handle and has it
 * create its batches through this manager, which calls back into the store and retrieve methods.
 * removeBatchSvc clears both caches for one handle, while removeHandle and removeServiceData each
 * clear only one.
 */
package com.wm.app.b2b.server.util.batchservice.cachev2;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.util.batchservice.BatchServiceHandle;
import com.wm.app.b2b.server.util.batchservice.BatchServiceManager;
import com.wm.app.b2b.server.util.batchservice.resources.BatchServiceExceptionBundle;
import com.wm.data.IData;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

public class BatchServiceManagerEhcacheV2 extends BatchServiceManager {

	private CacheManager cmgr;
	private Cache handles;
	private Cache services;
	
	public BatchServiceManagerEhcacheV2() throws ServiceException {
		super();
	}

	@Override
	protected void initCacheManager() throws ServiceException {
		cmgr = getCacheManager();
		handles = cmgr.getCache("IteratorHandles");
		services = cmgr.getCache("IteratorResults");
}
	
	/**
	 * The handle is read before it is removed because its cache key is the only link to the
	 * results entry. The null check covers get returning null even after isKeyInCache has reported
	 * the key.
	 */
	public void removeBatchSvc(String inhandle) throws ServiceException{
		if (handles.isKeyInCache(inhandle)) {
			Element ele = handles.get(inhandle);
			if (ele != null) {
				BatchServiceHandle hnd = (BatchServiceHandle) ele.getObjectValue();
				handles.remove(inhandle);
				services.remove(hnd.getCacheKey());
			}
		}
		
	}
	
	/**
	 * Any exception here leaves as a ServiceException, including the not-initialized one thrown
	 * inside the try. A missing cache is added with the manager's default settings, so the
	 * getCache calls in initCacheManager find both caches.
	 */
	private CacheManager getCacheManager() throws ServiceException {
		CacheManager mgr = null;
		try {
			
			mgr = CacheManagerUtil.getCacheManager("webMethods.IS.Core");
			if (mgr == null) {
				throw new ServiceException(
						BatchServiceExceptionBundle.class,
						BatchServiceExceptionBundle.CACHE_CACHE_MANAGER_NOT_INITIALIZED,
						"",
						new Object[] { "webMethods.IS.Core" });
			}
		} catch (Exception e) {
			throw new ServiceException(e);
		}
		if (!mgr.cacheExists("IteratorHandles")) {
			mgr.addCache("IteratorHandles");
		}
		if (!mgr.cacheExists("IteratorResults")) {
			mgr.addCache("IteratorResults");
		}
		return mgr;
	}

	@Override
	public BatchServiceHandle retrieveHandle(String inContext) {
		BatchServiceHandle returnHandle = null;
		Element elem = handles.get(inContext);
		if (elem != null) {
			returnHandle = (BatchServiceHandle) elem.getObjectValue();
		}
		return returnHandle;
	}

	@Override
	public void storeHandle(BatchServiceHandle inHandle) {
		if (inHandle != null) {
			handles.put(new Element(inHandle.getHandle(), inHandle));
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
		return handles.isKeyInCache(inContext);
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
		IData returnData = null;
		Element elem = services.get(inKey);
		if (elem != null) {
			returnData = (IData) elem.getObjectValue();
		}
		
		return returnData;
	}

	/**
	 * Ehcache 2 takes the element TTL in seconds. With an inTTL of 0 or less the element keeps the
	 * cache's configured expiry. A null key or null data stores nothing.
	 */
	@Override
	public void storeServiceData(String inKey, IData inData, int inTTL) {
		if (inKey != null && inData != null) {
			Element ele = new Element(inKey, inData);
			if (inTTL > 0) {
				// set the TTL only if its value is > 0
				ele.setTimeToLive(inTTL);
			}
			services.put(ele);
		}
		
	}

	@Override
	public void removeServiceData(String inKey) {
		if (inKey != null) {
			services.remove(inKey);
		}		
	}


}
