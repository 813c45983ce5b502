/*
 * The base of the cache stores; it keeps the ServiceCache of each service by name, and subclasses
 * supply restore, delete and the storage of results. The hooks release, commit and gc do nothing
 * here, and getForRead and getForUpdate return the same object.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.util.JournalLogger;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * The common part of the cache stores: the cache of each service by name. The stores keep the
 * results themselves (store, load, delete).
 */
public abstract class CacheStoreImpl implements CacheStore
{
    /**
     * Hashtable synchronizes each call and rejects nulls, so put with a null name or a null cache
     * throws NullPointerException.
     */
    private final Hashtable<String, ServiceCache> services = new Hashtable<String, ServiceCache>();

    public void put(String serviceName, ServiceCache serviceCache)
    {
        services.put(serviceName, serviceCache);
    }

    public Object remove(String serviceName)
    {
        return services.remove(serviceName);
    }

    public ServiceCache getForRead(String serviceName) throws OStoreException
    {
        return services.get(serviceName);
    }

    public ServiceCache getForUpdate(String serviceName) throws OStoreException
    {
        return services.get(serviceName);
    }

    public void release()
    {
    }

    public void commit()
    {
    }

    public void gc()
    {
    }

    /**
     * With watt.server.cache.maxEntriesInCache set, a full store makes room by dropping the
     * results of the oldest key it lists.
     */
    public void checkCapacity()
    {
        int max = ServiceCacheImpl.maxEntries();
        // restore lists the stored keys; at the limit, e.g. max 3 with 3 keys, one key is deleted
        // before the caller adds its new one, so the count stays at max.
        String[] keys = restore();
        if (max > 0 && keys != null && keys.length >= max)
        {
            JournalLogger.logDebugPlus(3, 9999, 16, "Cache full, removing " + keys[0]);
            delete(keys[0]);
        }
    }

    /** Forgets the service caches; the stores close what they hold themselves. */
    public void shutdown()
    {
        services.clear();
    }

    public Enumeration<ServiceCache> elements()
    {
        return services.elements();
    }

    public Enumeration<String> keys()
    {
        return services.keys();
    }
}
