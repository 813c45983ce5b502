/*
 * The contract for one service's cache: its switch, lifetime and prefetch settings, plus the get,
 * put, clear and sweep operations that ServiceCacheImpl carries out against the shared cache
 * store.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.util.Values;

import java.util.Hashtable;

/**
 * The cached results of one service: whether caching is on, how long results live, when they
 * are fetched again ahead of expiry, and the results themselves by id.
 */
public interface ServiceCache
{
    boolean isEnabled();

    void setEnabled(boolean enabled);

    /** Milliseconds a result lives. */
    long getTTL();

    /**
     * This takes minutes, while getTTL answers in milliseconds.
     */
    void setTTL(int minutes);

    /** Hits a result needs to be fetched again before it expires; -1 for never. */
    int getPrefetchThreshold();

    void setPrefetchThreshold(int threshold);

    Hashtable<String, Integer> getServiceInputModel();

    void setServiceInputModel(Hashtable<String, Integer> model);

    /** The cached output for these inputs, or null. */
    Values get(String id, Values input) throws OStoreException;

    void put(String id, Values input, Values output) throws OStoreException;

    void clearEntry(String id);

    void clearEntries();

    /**
     * The no-argument clearEntries in ServiceCacheImpl passes true here.
     */
    void clearEntries(boolean clearCacheStore);

    void sweepEntries();

    void restore(String key, Values values);

    void performEvictedCachedEntry(String id, Values values);
}
