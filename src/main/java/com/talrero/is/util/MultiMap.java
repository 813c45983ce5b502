/*
 * Keeps one ArrayList per key inside a LinkedHashMap, so keys stay in the order they were first
 * put and a repeated value is stored again.
 */
package com.talrero.is.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A map holding several values for a key, in the order they were put.
 */
public class MultiMap<K, V> {
    private final Map<K, Collection<V>> map = new LinkedHashMap<K, Collection<V>>();

    public void put(K key, V value) {
        map.computeIfAbsent(key, k -> new ArrayList<V>()).add(value);
    }

    /** The values of the key, or null when it has none. */
    public Collection<V> get(K key) {
        return map.get(key);
    }
}
