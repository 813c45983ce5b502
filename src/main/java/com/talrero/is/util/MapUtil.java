/*
 * Static helpers with no state: getString reads a value as text, and put with isPresent as its
 * condition writes only values that carry content.
 */
package com.talrero.is.util;

import java.util.Map;
import java.util.function.Predicate;

/**
 * Helpers for the plain maps that configuration objects read from and write to.
 */
public final class MapUtil {

    private MapUtil() {
    }

    /**
     * The value under key as a string, or null when the map or the value is absent.
     */
    public static String getString(Map<String, ?> map, String key) {
        Object value = map == null ? null : map.get(key);
        // A non-string value becomes its toString form, so an Integer 5 comes back as "5".
        return value == null ? null : value.toString();
    }

    /**
     * Puts the value only when the condition accepts it.
     */
    public static <T> void put(Map<String, Object> map, String key, T value, Predicate<T> condition) {
        if (condition.test(value)) {
            map.put(key, value);
        }
    }

    /**
     * A value is present when it is not null and, for a string, not empty.
     */
    public static boolean isPresent(Object value) {
        // Only the empty string counts as absent, so " " is present, and any other non-null object
        // is present, empty collections included.
        return value != null && !(value instanceof String && ((String) value).isEmpty());
    }
}
