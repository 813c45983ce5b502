/*
 * Copies pairs between Values and java.util maps in both directions, turning map keys into strings
 * on the way in.
 */
package com.wm.util;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Converts between Values and maps keyed by the value names.
 */
public class ValuesUtil {

    /**
     * Holds only static methods and is never instantiated.
     */
    private ValuesUtil() {
    }

    /** Puts every pair of the Values into the map and returns the map; a repeated key keeps its last value. */
    public static <M extends Map> M valuesToMap(Values values, M map) {
        // A null Values leaves the map as given.
        if (values != null) {
            String[] keys = values.getValueKeys();
            Object[] vals = values.getValueArray();
            // The key and value arrays are walked together, the i-th key taking the i-th value.
            for (int i = 0; i < keys.length; i++) {
                map.put(keys[i], vals[i]);
            }
        }
        return map;
    }

    public static HashMap<String, Object> getHashMap(Values values) {
        return valuesToMap(values, new HashMap<String, Object>());
    }

    /** Like getHashMap, but keeps the order of the pairs. */
    public static LinkedHashMap<String, Object> getLinkedHashMap(Values values) {
        return valuesToMap(values, new LinkedHashMap<String, Object>());
    }

    /** Returns a Values holding the map's entries, in the map's iteration order; null gives an empty Values. */
    public static Values getValues(Map<?, ?> map) {
        Values v = new Values(map == null ? 0 : map.size());
        if (map != null) {
            for (Map.Entry<?, ?> e : map.entrySet()) {
                // String.valueOf turns every key into text, so a null key becomes "null" and the
                // key 1 becomes "1".
                v.put(String.valueOf(e.getKey()), e.getValue());
            }
        }
        return v;
    }
}
