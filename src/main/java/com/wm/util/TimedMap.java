/*
 * Wraps a ConcurrentHashMap and, on every put, hands the Cron a task that removes the entry after
 * ttl; get, remove and size act on the map directly.
 */
package com.wm.util;

import java.util.concurrent.ConcurrentHashMap;

/**
 * A map whose entries drop out ttl ms after they were put; the cron removes them.
 */
public class TimedMap<K, V> {

    private final Cron cron;
    private final long ttl;
    private final ConcurrentHashMap<K, V> map = new ConcurrentHashMap<K, V>();

    public TimedMap(Cron cron, long ttl) {
        this.cron = cron;
        this.ttl = ttl;
    }

    public V put(final K key, final V value) {
        V old = map.put(key, value);
        cron.schedule(new Runnable() {
            public void run() {
                // Removes only while the key still maps to this value, so an older put's task
                // leaves a newer value in place.
                map.remove(key, value);
            }
        }, ttl);
        return old;
    }

    public V get(K key) {
        return map.get(key);
    }

    public V remove(K key) {
        return map.remove(key);
    }

    public int size() {
        return map.size();
    }
}
