package com.wm.app.b2b.server.ostore;

import com.talrero.is.data.Persistent;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cache.ServiceResult;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class ServerCache {
	// Store types
	static final int FILE_STORE = 1;
	static final int JSR_STORE = 2;
	private static int storeType;
	private static CacheStore cacheStore;
	private static boolean initialized;
	static final transient String storePath = "datastore/ServiceCache";
	
	public static void init() {
		if (initialized) {
			logMessage("Already initialized");
			return;
		}
		// The persistence flag defaults to "true" when unset. Any value other than a
		// case-insensitive "true" means false.
		String s = Config.getProperty("true","watt.server.cache.isPersistent");
		boolean isPersistent = Boolean.valueOf(s).booleanValue();
		logMessage("isPersistent=" + isPersistent);
		cacheStore = initCacheStore(isPersistent);
		// If construction of the store failed, initCacheStore returns null and the cache stays
		// uninitialized, so every public method turns into a no-op.
		initialized = (cacheStore != null);
	}
	
	private static CacheStore initCacheStore(boolean inPersistFlag) {
		CacheStore returnStore = null;
		
		try {
			// A TC store takes precedence over the storeType property. storeType then keeps its
			// default of 0, which is neither FILE_STORE nor JSR_STORE.
			if (Persistent.isTcStoreEnabled()) {
				// TC store backed cache
				returnStore = new TCStoreCacheStore();
			} else {
				String repoStorePath = inPersistFlag ? storePath : null;
				String storeCacheType = Config.getProperty("ehcache","watt.server.serviceResults.cache.storeType");
				if("ehcache".equalsIgnoreCase(storeCacheType)) {
				  // The ehcache branch, which is the default, also leaves storeType at 0, so isJSR
				  // is false and load() skips restoring entries.
				  returnStore = new EhcacheStore();
				}else if ("jsr107".equalsIgnoreCase(storeCacheType)) {
					storeType = JSR_STORE;
					returnStore = new JsrCacheStore();
				}else{
					returnStore = new RepoStore(repoStorePath);
					storeType = FILE_STORE;
				}

			}
		} catch (Throwable e) {
			JournalLogger.logError(9998, 16, e.getMessage());
			logException(Server.getErrorText(e));
		}
		
		return returnStore;
	}
	public static boolean isJSR() {
		
		return storeType == JSR_STORE;

	}
	public static boolean isInitialized() {
		return initialized;
	}

	public static void load() {
		if (!initialized) {
			logMessage("Not initialized");
			return;
		}
		
		// Only the file store restores its entries at startup. Every other store type returns
		// here.
		if (storeType != FILE_STORE) {
			return;
		}
		
		String[] keys = cacheStore.restore();
		if (keys == null) {
			return;
		}
		
		for (int i = 0; i < keys.length; i++) {
			ServiceCache fc = null;
			try {
				Values v = cacheStore.load(keys[i]);
				String svcName = ServiceCacheImpl.getKeySvc(keys[i]);
				fc = cacheStore.getForUpdate(svcName);
				if (fc != null) {
					// Cache entry is present OK to load
					fc.restore(keys[i], v);
					
					//Record keys in Stats as well
					NSName name = NSName.create(svcName);
					if (name != null) {
						Statistics.addCacheEntry(name);
					}
				} else {
					// No cache for this service, so delete the entry
					cacheStore.delete(keys[i]);
				}
			} catch (IllegalArgumentException e) {
				// Invalid key - delete it
				cacheStore.delete(keys[i]);
			} catch (OStoreException e) {
				logException(e);
				// After a store error the whole store is cleared. The remaining keys are still
				// visited, but their loads no longer find data.
				cacheStore.reopen();
			} finally {
				// Each key's getForUpdate is paired with one release, including on the delete and
				// error paths.
				cacheStore.release();
			}
		}
	}
	
	private static ServiceCache makeServiceCache(NSName svc) {
		return new ServiceCacheImpl(svc);
	}

	public static void gc() {
		if (initialized) {
			cacheStore.gc();
		}
	}

	public static void shutdown() {
		if (initialized) {
			cacheStore.shutdown();
		}
		
		initialized = false;
	}


	public static CacheStore getCacheStore() {
		return (initialized ? cacheStore : null);
	}
	
	/**
	 * Caching enabled for this service
	 *
	 * @param name NSName of service to check for enabling of caching
	 */
	public static boolean isEnabled(NSName name) throws OStoreException {
		if (!initialized) {
			return false;
		}
		
		try {
			ServiceCache sc = cacheStore.getForRead(name.toString());
			return (sc != null ? sc.isEnabled() : false);
		} finally {
			cacheStore.release();
		}
	}

	/**
	 * Prefetch enabled for this service
	 *
	 * @param name NSName of service to check for enabling of prefetching
	 */
	public static boolean isPrefetch(NSName name) throws OStoreException {
		if (!initialized) {
			return false;
		}
		
		try {
			ServiceCache sc = cacheStore.getForRead(name.toString());
			return (sc != null ? sc.getPrefetchThreshold() >= 0 : false);
		} finally {
			cacheStore.release();
		}
	}

	/**
	 * Get the Prefetch Threshold value for the service
	 *
	 * @param name NSName of service to check for prefetch threshold
	 */
	public static int getPrefetchThreshold(NSName name) throws OStoreException {
		if (!initialized) {
			return 0;
		}
		
		try {
			ServiceCache sc = cacheStore.getForRead(name.toString());
			return (sc != null ? sc.getPrefetchThreshold() : 0);
		} finally {
			cacheStore.release();
		}
	}
	
	/**
	 * Get the Time to Live value for the service
	 *
	 * @param name NSName of service to get the time to live for
	 */
	public static long getTTLInMillis(NSName name) throws OStoreException {
		if (!initialized) {
			return 0L;
		}
		
		try {
			ServiceCache sc = cacheStore.getForRead(name.toString());
			return (sc != null ? sc.getTTL() : 0L);
		} finally {
			cacheStore.release();
		}
	}
	
	/**
	 * Set the Time to Live value for the service
	 *
	 * @param name NSName of service to set the time to live for
	 * @param minutes to live
	 */
	public static void setTTLInMins(NSName name, int minutes)	throws OStoreException {
		if (!initialized) {
			return;
		}
		
		try {
			ServiceCache sc = cacheStore.getForUpdate(name.toString());
			if (sc != null) {
				sc.setTTL(minutes);
			}
		} finally {
			cacheStore.release();
		}
	}

	/**
	 * Enable caching for this service
	 *
	 * @param name NSName of service to enable caching on
	 * @param minutes to live
	 */
	public static void enableCache(NSName name, int minutes)
			throws OStoreException {
				
				if (!initialized) {
					return;
				}

		ServiceCache sc = null;
		
		try {
			// setTTL is applied even when caching is already on. The early return then skips both
			// put and the statistics update.
			sc = cacheStore.getForUpdate(name.toString());
			if (sc == null) {
				sc = makeServiceCache(name);
			}
			sc.setTTL(minutes);
			if (sc.isEnabled()) {
				return;
			}
			// The service cache is stored before it is enabled. A reader that fetches it in
			// between sees it disabled.
			cacheStore.put(name.toString(), sc);
			sc.setEnabled(true);
		} finally {
			cacheStore.release();
		}
		
			Statistics.setCacheParams(name, true, false);
			logMessage("Cache Enabled (" + name + ") TTL=" + minutes + " minutes");
	}

	/**
	 * Disable caching for this service
	 *
	 * @param name NSName of service to disable caching on
	 */
	public static void disableCache(NSName name) throws OStoreException {
		
		if (!initialized) {
			return;
		}

		ServiceCache sc = null;
		
		try {
			sc = cacheStore.getForUpdate(name.toString());
			if (sc == null) {
				return;
			}
			sc.setEnabled(false);

			// remove from storage repository
			cacheStore.remove(name.toString());
			
			// disable prefetch as well at this point
			sc.setPrefetchThreshold(-1);
			
			// remove remaining entries
			sc.clearEntries();
		} finally {
			cacheStore.release();
		}
		
		Statistics.setCacheParams(name, false, false);
		logMessage("Cache Disabled (" + name.toString() + ")");
	}

	/**
	 * Enable prefetching for this service
	 *
	 * @param name NSName of service to enable prefetching on
	 * @param threshold prefetch threshold; ignored if negative
	 */
	public static void enablePrefetch(NSName name, int threshold)
			throws OStoreException {
		
		if (!initialized) {
			return;
		}

		ServiceCache sc = null;
		
		try {
			sc = cacheStore.getForUpdate(name.toString());
			if (sc == null || !sc.isEnabled()) {
				return;
			}
			
			// A negative threshold leaves the old threshold unchanged, but statistics below are
			// still marked prefetch-on.
			if (threshold >= 0) {
				sc.setPrefetchThreshold(threshold);
			}
		} finally {
			cacheStore.release();
		}

		Statistics.setCacheParams(name, true, true);
	}

	/**
	 * Disable prefetching for this service
	 *
	 * @param name NSName of service to disable prefetching on
	 */
	public static void disablePrefetch(NSName name) throws OStoreException {
		
		if (!initialized) {
			return;
		}

		ServiceCache sc = null;
		
		try {
			sc = cacheStore.getForUpdate(name.toString());
			if (sc == null || !sc.isEnabled()) {
				return;
			}
			
			sc.setPrefetchThreshold(-1);
		} finally {
			cacheStore.release();
		}

		Statistics.setCacheParams(name, true, false);
	}

	/**
		Used to initialize the cache store, or refresh it if already initialized
	*/
	public static void refreshCacheStore() throws OStoreException {
		
		if (!initialized) {
			init();
		} else {
			cacheStore.refresh();
			// The initialized flag is reasserted even though refresh either succeeds or throws
			// first.
			initialized = true;
		}
	}

	/**
		Used to reset all cache entries
	*/
	public static void resetCache() throws OStoreException {
		resetCache(true);
	}

	public static void resetCache(boolean clearCacheStore) throws OStoreException {
		
		if (!initialized) {
			return;
		}

		Enumeration<String> names = cacheStore.keys();
		while (names.hasMoreElements()) {
			// Each stored key is taken to be a service name. A disabled or unknown service is
			// skipped by the per-name reset.
			resetCache(NSName.create(names.nextElement()), clearCacheStore);
		}
	}

	/**
		Used to reset cache based on specific service name
	*/
	public static void resetCache(NSName name) throws OStoreException {
		resetCache(name, true);
	}

	public static void resetCache(NSName name, boolean clearCacheStore) throws OStoreException {
		
		if (!initialized) {
			return;
		}

		ServiceCache sc = null;
		
		try {
			sc = cacheStore.getForUpdate(name.toString());
			if (sc == null || !sc.isEnabled()) {
				return;
			}
			
			sc.clearEntries(clearCacheStore);
			Statistics.clearCacheEntry(name);

			JournalLogger.logDebug(5, 16, name.toString());
		} finally {
			cacheStore.release();
		}
	}
	
	public static List<ServiceResult> listCache(NSName nsName) throws OStoreException {
		if (!initialized) {
			return new ArrayList();
		}
		
		return cacheStore.listCache(nsName);
	}
	
	/**
	 * Look for a record in the server cache for the service based upon the
	 * given id using the given service inputs.
	 *
	 * @param name NSName of the service
	 * @param id used to identify the cache entry
	 * @param input used to determine a cache hit
	 */
	public static Values get(NSName name, String id, Values input) {
		if (!initialized) {
			return null;
		}

		ServiceCache sc = null;
		Values out = null;
		
		try {
			sc = cacheStore.getForRead(name.toString());
			// A null service cache yields a null result and the lock is still released.
			// On OStoreGCException release is skipped.
			if (sc != null) {
				out = sc.get(id, input);
			}
			cacheStore.release();
		} catch (OStoreGCException e) {
			logMessage("[Get/GC] " + e.getMessage());
		} catch (OStoreException e) {
			logException(e);
			cacheStore.release();
		}
		
		return out;
	}

		/**
	 	* delete a record in the server cache for the service based upon the
	 	* given id.
	 	*
	 	* @param name NSName of the service
	 	* @param id used to identify the cache entry
	 	*/
		public static void delete(NSName name, String id) {
		// Like get and put, this checks initialized, and it releases whether or not an
		// exception occurs.
		if (!initialized) {
			return;
		}
		try{ 	
			ServiceCache sc = cacheStore.getForRead(name.toString());
			sc.clearEntry(id);
		}
		catch(Exception ex){
			logException(ex);
		}
		finally {
			cacheStore.release();
		}     
		} 
	 

	/**
	 * Add a record in the server cache for the service based upon the
	 * given id using the given service inputs/output.
	 *
	 * @param name NSName of the service
	 * @param id used to identify the cache entry
	 * @param input used to determine a cache hit
	 * @param output service reply
	 */
	public static void put(NSName name, String id, Values input, Values output) {
		if (!initialized) {
			return;
		}

		ServiceCache sc = null;
		
		try {
			sc = cacheStore.getForRead(name.toString());
			if (sc != null) {
				sc.put(id, input, output);
			}
			cacheStore.release();
		} catch (OStoreGCException e) {
			logMessage("[Put/GC] " + e.getMessage());
		} catch (OStoreException e) {
			logException(e);
			cacheStore.release();
		}
	}

	public static void sweep() {
		if (!initialized) {
			return;
		}
		
		logMessage("[Cache Sweep] Executing sweeper to delete expired cache entries.");
		
		long start = System.currentTimeMillis();
		Enumeration<ServiceCache> caches = cacheStore.elements();
		while(caches.hasMoreElements()) {
			caches.nextElement().sweepEntries();
		}
		
		// Commit runs once, after every service has been swept, rather than per service.
		cacheStore.commit();
		
		long end = System.currentTimeMillis();
		// Integer division floors the result, so a sweep of 59 seconds logs nothing and 90 seconds
		// logs 1.
		long mins = (end - start) / 60000;
		
		if (mins > 0) {
			logMessage("Cache Sweep minutes=" + mins);
		}
	}
	
	private static void logException(Throwable inExcept) {
		JournalLogger.logDebugPlus(3, 9998, 16, inExcept);
	}
	
	private static void logException(String inMsg) {
		logMessage(9998, inMsg);
	}
	
	private static void logMessage(String inMsg) {
		logMessage(9999, inMsg);
	}
	
	private static void logMessage(int inMsgId, String inMsg) {
		JournalLogger.logDebugPlus(3, inMsgId, 16, inMsg);
	}
}
