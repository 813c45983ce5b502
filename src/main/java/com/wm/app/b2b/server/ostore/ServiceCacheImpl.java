/*
 * Stores a service's results in the global cache store under keys built from the service name and
 * an id; each key holds a list of entry records, and CacheEntry.answers tells apart inputs that
 * share an id. The keys set remembers which keys this cache has written and drives the statistics
 * counts, capacity checks, clears and sweeps; restore and performEvictedCachedEntry keep it in
 * step with the store. The settings are volatile fields read on each call, and store() throws
 * OStoreException when no cache store is set up.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.CacheManager;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.Values;

import java.util.Hashtable;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cached results of one service in the server's cache store. A result is kept under the key
 * "&lt;service&gt;:&lt;id&gt;", id being the hash of its inputs; inputs with the same hash share
 * the key, each an entry of the list kept there.
 */
public class ServiceCacheImpl implements ServiceCache
{
    private final NSName name;
    private volatile boolean enabled = false;
    private volatile long ttl = 0;
    private volatile int prefetchThreshold = -1;
    private Hashtable<String, Integer> inputModel;
    /**
     * A concurrent set, so clears and sweeps can remove keys while they loop over it.
     */
    private final Set<String> keys = ConcurrentHashMap.newKeySet();

    public ServiceCacheImpl(NSName name)
    {
        this.name = name;
    }

    public static String getKeySvc(String key)
    {
        // lastIndexOf matters because service names hold a colon: pkg.folder:svc:42 splits into
        // pkg.folder:svc and 42.
        return key.substring(0, key.lastIndexOf(':'));
    }

    public static String getKeyId(String key)
    {
        return key.substring(key.lastIndexOf(':') + 1);
    }

    private String key(String id)
    {
        return name + ":" + id;
    }

    private static CacheStore store() throws OStoreException
    {
        CacheStore store = ServerCache.getCacheStore();
        if (store == null)
            throw new OStoreException("The service results cache is not initialized.");
        return store;
    }

    public boolean isEnabled() { return enabled; }
    public void setEnabled(boolean enabled) { this.enabled = enabled; }
    public long getTTL() { return ttl; }
    /**
     * Converts minutes to milliseconds in long arithmetic, e.g. 5 gives 300000; int arithmetic
     * would overflow above about 35791 minutes.
     */
    public void setTTL(int minutes) { ttl = minutes * 60000L; }
    public int getPrefetchThreshold() { return prefetchThreshold; }
    public void setPrefetchThreshold(int threshold) { prefetchThreshold = threshold; }
    public Hashtable<String, Integer> getServiceInputModel() { return inputModel; }
    public void setServiceInputModel(Hashtable<String, Integer> model) { inputModel = model; }

    public Values get(String id, Values input) throws OStoreException
    {
        String key = key(id);
        Values list = store().load(key);
        // A null list means nothing is cached under this id.
        if (list == null)
            return null;
        long now = System.currentTimeMillis();
        for (int i = 0; list.get(i) != null; i++)
        {
            CacheEntry entry = new CacheEntry((Values) list.get(i));
            if (entry.answers(input))
            {
                // A matching but expired entry counts as a miss; it stays in the list until
                // sweepEntries deals with it.
                if (entry.isExpired(now))
                    return null;
                // The hit count changes inside the record held in list, so the whole list is
                // written back to keep the count.
                entry.hit();
                store().store(key, list);
                Statistics.cacheHit(name);
                return entry.getOutput();
            }
        }
        return null;
    }

    /** Keeps the output for the inputs, replacing an earlier result of the same inputs. */
    public void put(String id, Values input, Values output) throws OStoreException
    {
        String key = key(id);
        CacheStore store = store();
        Values list = store.load(key);
        // The list is rebuilt without any entry for the same inputs, so a put replaces an earlier
        // result instead of adding a duplicate.
        Values kept = new Values();
        if (list != null)
        {
            for (int i = 0; list.get(i) != null; i++)
            {
                if (!new CacheEntry((Values) list.get(i)).answers(input))
                    kept.put(list.get(i));
            }
        }
        // Capacity is checked only when this cache adds a new key; rewriting a known key does not
        // grow the store.
        if (!keys.contains(key))
            store.checkCapacity();
        // A TTL of 0 gives expiry 0, which isExpired reads as never.
        kept.put(new CacheEntry(input, output, ttl > 0 ? System.currentTimeMillis() + ttl : 0).getValues());
        store.store(key, kept);
        // add returns false for a known key, so the statistics count each key once.
        if (keys.add(key))
            Statistics.addCacheEntry(name);
    }

    public void clearEntry(String id)
    {
        String key = key(id);
        // The key is forgotten even when the store cannot be reached for the delete.
        keys.remove(key);
        try
        {
            store().delete(key);
        }
        catch (OStoreException e)
        {
        }
    }

    public void clearEntries()
    {
        clearEntries(true);
    }

    /** Forgets the results; clearCacheStore also deletes them from the store. */
    public void clearEntries(boolean clearCacheStore)
    {
        for (String key : keys)
        {
            // When the store is unavailable the delete is skipped, but the key is still forgotten.
            keys.remove(key);
            if (clearCacheStore)
            {
                try
                {
                    store().delete(key);
                }
                catch (OStoreException e)
                {
                }
            }
        }
    }

    /**
     * Deletes expired results; one served at least the prefetch threshold times is fetched
     * again instead.
     */
    public void sweepEntries()
    {
        long now = System.currentTimeMillis();
        for (String key : keys)
        {
            try
            {
                Values list = store().load(key);
                Values kept = new Values();
                // A key whose record has vanished yields an empty list, which removes the key
                // below.
                for (int i = 0; list != null && list.get(i) != null; i++)
                {
                    CacheEntry entry = new CacheEntry((Values) list.get(i));
                    // Live entries are kept unchanged; expired ones are dropped unless they were
                    // served often enough to be fetched again.
                    if (!entry.isExpired(now))
                        kept.put(entry.getValues());
                    else if (prefetchThreshold >= 0 && entry.getHits() >= prefetchThreshold)
                    {
                        BaseService svc = Namespace.getService(name);
                        // With threshold 2, an expired entry served twice is invoked again with
                        // its inputs; if the service is gone or the output is null, the entry is
                        // dropped.
                        Values output = svc == null ? null : CacheManager.prefetchInvoke(svc, entry.getInput());
                        if (output != null)
                            kept.put(new CacheEntry(entry.getInput(), output, now + ttl).getValues());
                    }
                }
                // A key left with no entries is removed from the set, from the store and from the
                // statistics.
                if (kept.size() == 0)
                {
                    keys.remove(key);
                    store().delete(key);
                    Statistics.delCacheEntry(name);
                }
                else
                    store().store(key, kept);
            }
            catch (OStoreException e)
            {
                // Once the store fails, the sweep stops and leaves the remaining keys for the next
                // sweep.
                return;
            }
        }
    }

    public void restore(String key, Values values)
    {
        // Only the key is recorded, so that later clears and sweeps cover a result found in the
        // store.
        keys.add(key);
    }

    public void performEvictedCachedEntry(String id, Values values)
    {
        // Only this cache's bookkeeping changes; the store is not touched.
        keys.remove(key(id));
    }

    /** The most keys the store keeps (watt.server.cache.maxEntriesInCache); -1 for no limit. */
    static int maxEntries()
    {
        return Config.getIntProperty(-1, "watt.server.cache.maxEntriesInCache");
    }
}
