/*
 * Backs the service-results cache with an Ehcache cache whose manager and cache names come from
 * ServiceResultsCacheConfig. Each key's Values are kept either as they are or, when encoding is
 * enabled, as IDataBinCoder bytes. The constructor and refresh both run init, which may restart
 * the cache manager, resolves the cache and registers this object as an event listener. store and
 * load guard each key with the shared per-key write and read locks from CacheLock. Eviction
 * events, and removal events when clustered, are passed back to the owning ServiceCache through
 * getForRead, and a remove-all event resets ServerCache.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.ServiceResult;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cache.config.ServiceResultsCacheConfig;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.locks.Lock;

import net.sf.ehcache.CacheException;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.event.CacheEventListener;
import net.sf.ehcache.event.NotificationScope;
import net.sf.ehcache.event.TerracottaCacheEventReplication;
import net.sf.ehcache.search.Query;
import net.sf.ehcache.search.Result;
import net.sf.ehcache.search.Results;

public class EhcacheStore extends CacheStoreImpl implements CacheEventListener,CacheLock {

	private Ehcache cache;
	private CacheManager cm;
	private boolean isClustered;
	private boolean isCacheEncodeEnabled;
	private String cacheManagerName;
	private String cacheName;

	/**
	 * Re-reads the names and the encoding flag on every call, so refresh picks up changed
	 * settings. It throws OStoreException when no cache can be resolved for the configured names.
	 */
	private void init() throws OStoreException{
		cacheManagerName = ServiceResultsCacheConfig.getServiceResultsCacheManagerName();
		cacheName = ServiceResultsCacheConfig.getServiceResultsCacheName();
		
		// Obtain encoded state; turning on or off as configured
		isCacheEncodeEnabled = ServiceResultsCacheConfig.isServiceResultsCacheEncodeEnabled();
		
		String msg = "Initializing Ehcache store with Cache Manager: "+cacheManagerName+" and Cache : "+cacheName+ ", with encoding "+(isCacheEncodeEnabled ? "enabled." : "disabled.");
		JournalLogger.logDebugPlus(3, 9999, 16, msg);
		
		try {
			// When the default cache's copyOnRead or copyOnWrite settings were updated, the
			// manager is shut down and started again so the cache runs with them. Any failure here
			// is only logged, and init goes on to the cache lookup.
			if ((ServiceResultsCacheConfig.isDefaultServiceResultsCache())
					&& (ServiceResultsCacheConfig.updateCopyOnReadWrite(cacheManagerName, cacheName))) {
				msg = "Ehcache store with Cache Manager: " + cacheManagerName + " and Cache : " + cacheName
						+ " updated for settings of copyOnRead and/or copyOnWrite.";
				JournalLogger.logDebugPlus(3, 9999, 16, msg);
				CacheManagerConfig.shutdownCacheManager(cacheManagerName);
				CacheManagerConfig.startCacheManager(cacheManagerName);
			}
		} catch (Exception ex) {
			msg = "Ehcache store with Cache Manager: " + cacheManagerName + " and Cache : " + cacheName
					+ " error during update for settings of copyOnRead and/or copyOnWrite.";
			JournalLogger.logDebugPlus(3, 9999, 16, msg, ex);
		}
		
		cm = CacheManagerUtil.getCacheManager(cacheManagerName);
		if(cm != null) {
			cache = cm.getEhcache(cacheName);
		}

		if(cache == null) {
			throw new OStoreException("Cache : "+cacheName+" not found for the cache manager "+cacheManagerName );
		}
		
		isClustered = CacheManagerConfig.isCacheClustered(cache);
		// A clustered cache gets a replication listener plus this listener for remote events only,
		// so this node's own puts and removals do not call back into evictElement. An unclustered
		// cache delivers all its events here.
		if(isClustered) {
			cache.getCacheEventNotificationService().registerListener(new TerracottaCacheEventReplication());
			cache.getCacheEventNotificationService().registerListener(this,NotificationScope.REMOTE);
		} else {
			cache.getCacheEventNotificationService().registerListener(this);
		}
		
		msg = "Ehcache store with Cache Manager: "+cacheManagerName+" and Cache : "+cacheName+" initialized.";
		JournalLogger.logDebugPlus(3, 9999, 16, msg);
	}
	
	public String getCacheManagerName() {
		return this.cacheManagerName;
	}
	
	public String getCacheName() {
		return this.cacheName;
	}

	/**
	 * Construction fails with the OStoreException from init when the configured cache cannot be
	 * found.
	 */
	public EhcacheStore() throws OStoreException {
		super();
		init();
	}

	@Override
	public void refresh() throws OStoreException{
		init();
	}
	
	@Override
	public synchronized void reopen() {
		try {
			cache.removeAll();
		} catch (Exception e) {
			JournalLogger.logDebugPlus(3, 9998, 16, e);
		}
	}

	@Override
	public synchronized String[] restore() {
		String[] keys = new String[0];
		try {
			List keysList =cache.getKeys();
			List<String> keysAsString = new ArrayList<>(keysList.size());
			java.util.Iterator it = keysList.iterator();
            while(it.hasNext()){
            	keysAsString.add(it.next().toString());
            }
			keys = keysAsString.toArray(keys);
		} catch (CacheException e) {
			JournalLogger.logDebugPlus(3, 9998, 16, e);
		}
		return keys;
	}
	
	@Override
	public void store(String key, Values v) {
		Lock lock = null;
		try {
			lock = getWriteLock(key);
			lock.lock();
			if( isCacheEncodeEnabled ) {
				IDataBinCoder coder = new IDataBinCoder();
				byte[] bytes = coder.encodeToBytes( v.getIData() );
				cache.put(new Element(key,bytes));
			} else {
				cache.put(new Element(key,v));
			}
		} catch (Exception e) {
			JournalLogger.logDebugPlus(3, 9998, 16, e);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Values load(String key) {
		Values val = null;
		Lock lock = null;
		try {
			lock = getReadLock(key);
			lock.lock();
			Element obj = cache.get(key);
			
			if( obj != null ) {
				// With encoding on, both plain Values and encoded bytes are accepted, so entries
				// stored while encoding was off still load.
				if( isCacheEncodeEnabled ) {
					Object objValue = obj.getObjectValue();
					if( objValue != null ) {
						if( objValue instanceof Values ) {
							val = (Values) objValue;
						} else if( objValue instanceof byte[] ) {
							IDataBinCoder coder = new IDataBinCoder();
							IData data = coder.decodeFromBytes( (byte[])objValue );
							val = Values.use( data );
						}
					}
				} else {
					// With encoding off only Values are accepted. Any other value, such as bytes
					// from an encoded store, raises an exception that the catch below logs, so
					// null is returned.
					if(obj.getObjectValue() instanceof Values)
					    val = (Values) obj.getObjectValue();
					else
						throw new IllegalArgumentException();
						
				}
			}
		} catch (Exception e) {
			JournalLogger.logDebugPlus(3, 9998, 16, e);
		} finally {
			lock.unlock();
		}
		return val;
	}

	@Override
	public  void delete(String key) {
		try {
			cache.remove(key);
		} catch (CacheException e) {
			JournalLogger.logDebugPlus(3, 9998, 16, e);
		}
	}

	@Override
	public boolean isPersistent() {
		return true;
	}

	@Override
	public boolean isDistributed() {
		return isClustered;
	}
	
	@Override
	public void shutdown() {
		String msg = "Shutting down Ehcache store with Cache Manager: "+cacheManagerName+" and Cache : "+cacheName;
		JournalLogger.logDebugPlus(3, 9999, 16, msg);
	}

	@Override
	protected void finalize() throws IOException {
		shutdown();
	}
	
	public void dispose() {
	}
	
	@Override
	public boolean cacheExists(String key) {
		return cache.isKeyInCache(key);
	}
	
	/**
	 * A key carries both the service name and an entry id, which the ServiceCacheImpl helpers
	 * split apart. The service's cache from getForRead is then told to drop that id. Values are
	 * passed along only when they were stored unencoded; otherwise null is passed. An
	 * OStoreException from the lookup ends the handling without any trace.
	 */
	private void evictElement(Ehcache ehcache, Element element, String operation) {
		String key = element.getObjectKey().toString();
		String serviceName = ServiceCacheImpl.getKeySvc(key);
		String id = ServiceCacheImpl.getKeyId(key);
		String msg = operation+": Element for key : "+key+", Service Name : "+serviceName+", Id : "+id;
		JournalLogger.logDebugPlus(3, 9999, 16, msg);
		try {
			ServiceCache serviceCache = getForRead(serviceName);
			Values values = null;
			if(serviceCache != null) {
				Object objValue = element.getObjectValue();
				// Byte values (serialized or binary-coded) are not decoded: the eviction needs the id only.
				if (objValue instanceof Values) {
					values = (Values) objValue;
				}
				serviceCache.performEvictedCachedEntry(id, values);
			}
		} catch (OStoreException e) {
			//Unable to evict from local in-memory store. Can be ignored safely
		}
	}

	@Override
	public void notifyElementEvicted(Ehcache ehcache, Element element) {
		evictElement(ehcache,element,"Evicting");
	}

	@Override
	public void notifyElementExpired(Ehcache ehcache, Element element) {
		//no handling for expired elements
	}

	@Override
	public void notifyElementPut(Ehcache ehcache, Element element) throws CacheException {
		//no handling for put elements
	}

	@Override
	public void notifyElementRemoved(Ehcache ehcache, Element element) throws CacheException {
		if(isClustered)
			evictElement(ehcache,element,"Removed");
	}

	@Override
	public void notifyElementUpdated(Ehcache ehcache, Element element) throws CacheException {
		//no specific handling required
	}

	@Override
	public void notifyRemoveAll(Ehcache ehcache) {
		try {
			ServerCache.resetCache(false);
		} catch (OStoreException e) {
			//a failed reset is ignored
		}
	}

	@Override
	public Object clone() throws CloneNotSupportedException {
		throw new CloneNotSupportedException();
	}

	@Override
	public List<ServiceResult> listCache(NSName nsName) {
		List<ServiceResult> results = new ArrayList<>();
		String msg = "Listing cache elements for "+nsName;
		JournalLogger.logDebugPlus(3, 9999, 16, msg);
		if (nsName != null) {
			String serviceName = nsName.toString();

			if (cache.isSearchable()) {
				// Keys and values are both fetched, since each value is unpacked into its cached
				// entries.
				Results cacheResults = cache.createQuery().includeKeys().includeValues().addCriteria(Query.KEY.ilike(serviceName+":*")).execute();
				
				if (isCacheEncodeEnabled) {
					for (Result cacheResult : cacheResults.all()) {
						String key = (String) cacheResult.getKey();
						Values values = null;
						Object obj = cacheResult.getValue();
						if (obj != null) {
							if (obj instanceof Values) {
								values = (Values) obj;
							} else if (obj instanceof byte[]) {
								IDataBinCoder coder = new IDataBinCoder();
								try {
									IData data = coder.decodeFromBytes((byte[]) obj);
									values = Values.use( data );
								} catch (Exception e) {
									// Invalid value (could be a byte array of non-idata binary object)
									values = null;
								}
							}
						}

						List<ServiceResult> entryListResults = resultsFromCacheEntryValues(values, key, serviceName);
						results.addAll(entryListResults);
					}
				} else {
					for( Result cacheResult : cacheResults.all() ) {
						String key = (String) cacheResult.getKey();
						// With encoding off, each value is cast straight to Values.
						Values values = (Values) cacheResult.getValue();
						List<ServiceResult> entryListResults = resultsFromCacheEntryValues(values, key, serviceName);
						results.addAll(entryListResults);
					}
				}
			} else {
				JournalLogger.logDebugPlus(3, 9999, 16, "Cache is NOT searchable, cannot list the cache elements");
			}
		}
		return results;
	}
	
	/**
	 * Reads the entry list at index 0, 1, 2 and so on, stopping at the first null. Each entry is
	 * wrapped as a CacheEntry inside a ServiceResult tagged with the service name and key. For
	 * example, a Values holding entries at indices 0 and 1 yields two results.
	 */
	public List<ServiceResult> resultsFromCacheEntryValues( Values inValues,
															String inListKey, 
															String inSvcName ) {
		List<ServiceResult> returnList = new  ArrayList<>();
		int valsNdx = 0;
		Values entryVals = (Values)inValues.get(valsNdx);
		while (entryVals != null) {
			CacheEntry nextEntry = new CacheEntry(entryVals);
			returnList.add(new ServiceResult(inSvcName,inListKey,nextEntry));
			valsNdx++;
			entryVals = (Values)inValues.get(valsNdx);
		}
		return returnList;
	}
}
