// Stand-in for the maker's identity service (cache whose entries expire after a fixed time).
package com.talrero.sin.identity.util;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A map whose entries expire a fixed time after they were put; expired entries are dropped
 * when the map is next used.
 */
public class SynchronizedPassiveExpiringCache {

    private final long ttlMillis;
    private final Map<Object, Object[]> entries = new HashMap<Object, Object[]>();

    public SynchronizedPassiveExpiringCache(long ttlMillis) {
        this.ttlMillis = ttlMillis;
    }

    private void expire() {
        long now = System.currentTimeMillis();
        for (Iterator<Object[]> it = entries.values().iterator(); it.hasNext();) {
            if ((Long) it.next()[1] <= now) it.remove();
        }
    }

    public synchronized Object put(Object key, Object value) {
        expire();
        Object[] old = entries.put(key, new Object[] {value, System.currentTimeMillis() + ttlMillis});
        return old == null ? null : old[0];
    }

    public synchronized Object get(Object key) {
        expire();
        Object[] e = entries.get(key);
        return e == null ? null : e[0];
    }

    public synchronized boolean containsKey(Object key) {
        expire();
        return entries.containsKey(key);
    }
}
