// Stands in for the SOAP stack's multi-valued header map (org.apache.axis2.util.MultiValueMap), which the released stack jars do not hold.
package org.apache.axis2.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/**
 * A map that keeps every value put under a key: get answers the first, getAll all of them.
 */
public class MultiValueMap<K, V> extends HashMap<K, V> {

    private static final long serialVersionUID = 1L;

    private final HashMap<K, List<V>> all = new HashMap<>();

    @Override
    public V put(K key, V value) {
        all.computeIfAbsent(key, k -> new ArrayList<>()).add(value);
        V first = super.get(key);
        return first == null ? super.put(key, value) : first;
    }

    public List<V> getAll(Object key) {
        List<V> values = all.get(key);
        return values == null ? Collections.emptyList() : values;
    }
}
