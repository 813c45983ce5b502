/*
 * Static, lenient conversions of untyped pipeline values, which IDataMap's typed getters rely on.
 * Each method accepts a few source types and returns the caller's default for null or for anything
 * else, without throwing on a bad value. getAsInteger builds on getAsLong, and the IData
 * conversions build on IDataMap, which in turn calls back into this class.
 */
package com.talrero.is.util;

import java.util.Map;

import com.wm.data.IData;
import com.wm.data.IDataPortable;
import com.wm.util.coder.IDataCodable;

/**
 * Converts pipeline values to the types the services read. A null value, or one of a type that
 * does not convert, gives the default.
 */
public class DataConverter {

    private DataConverter() {
    }

    /** A String as it is; a number, boolean or character as text. */
    public static String getAsString(Object value, String defaultValue) {
        if (value instanceof String) {
            return (String) value;
        }
        if (value instanceof Number || value instanceof Boolean || value instanceof Character) {
            // Other types, such as a date or an IData, give the default rather than their
            // toString.
            return value.toString();
        }
        return defaultValue;
    }

    public static String getAsNonEmptyString(Object value, String defaultValue) {
        String s = getAsString(value, null);
        // Only the empty string is replaced; a string of spaces is kept.
        return s == null || s.isEmpty() ? defaultValue : s;
    }

    public static String[] getAsStringArray(Object value, String[] defaultValue) {
        if (value instanceof String[]) {
            // A String[] is returned as the same array; it is checked before Object[] because a
            // String[] is an Object[] too.
            return (String[]) value;
        }
        if (value instanceof Object[]) {
            Object[] a = (Object[]) value;
            String[] s = new String[a.length];
            for (int i = 0; i < a.length; i++) {
                // Elements that do not convert become null, and the array keeps its length.
                s[i] = getAsString(a[i], null);
            }
            return s;
        }
        return defaultValue;
    }

    /** A Boolean as it is; text is true when it reads "true" in any case. */
    public static Boolean getAsBoolean(Object value, Boolean defaultValue) {
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof String) {
            // Any text other than "true" in any case gives false, not the default, so "yes" gives
            // false; a number gives the default.
            return Boolean.valueOf(((String) value).trim());
        }
        return defaultValue;
    }

    public static Integer getAsInteger(Object value, Integer defaultValue) {
        Long l = getAsLong(value, null);
        // The value is narrowed with intValue, so "4294967297" gives 1 rather than the default.
        return l == null ? defaultValue : Integer.valueOf(l.intValue());
    }

    /** A number, or text holding a whole number. */
    public static Long getAsLong(Object value, Long defaultValue) {
        if (value instanceof Number) {
            // Fractions are cut off, so 3.9 gives 3, while the text "3.9" fails to parse and gives
            // the default.
            return ((Number) value).longValue();
        }
        if (value instanceof String) {
            try {
                return Long.valueOf(((String) value).trim());
            } catch (NumberFormatException e) {
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /** IData as it is; an IDataMap, map or codable object as its IData. */
    public static IData getAsIData(Object value, IData defaultValue) {
        if (value instanceof IData) {
            return (IData) value;
        }
        // Checked before Map because an IDataMap is a Map, so its own IData is returned instead of
        // a copy.
        if (value instanceof IDataMap) {
            return ((IDataMap) value).getIData();
        }
        if (value instanceof Map) {
            @SuppressWarnings("unchecked")
            Map<String, ?> m = (Map<String, ?>) value;
            // A plain map is copied into a new IData one entry at a time.
            return new IDataMap(m).getIData();
        }
        if (value instanceof IDataCodable) {
            return ((IDataCodable) value).getIData();
        }
        if (value instanceof IDataPortable) {
            return ((IDataPortable) value).getAsData();
        }
        return defaultValue;
    }

    /** An IData[] as it is; an array of convertible values converted one by one. */
    public static IData[] getAsIDataArray(Object value, IData[] defaultValue) {
        if (value instanceof IData[]) {
            return (IData[]) value;
        }
        if (value instanceof Object[]) {
            Object[] a = (Object[]) value;
            IData[] d = new IData[a.length];
            for (int i = 0; i < a.length; i++) {
                d[i] = getAsIData(a[i], null);
            }
            return d;
        }
        return defaultValue;
    }

    public static IDataMap getAsIDataMap(Object value, IDataMap defaultValue) {
        if (value instanceof IDataMap) {
            return (IDataMap) value;
        }
        IData d = getAsIData(value, null);
        // Wraps the IData as a view, so writes through the returned map reach a passed IData, but
        // not a passed plain Map, which was copied.
        return d == null ? defaultValue : new IDataMap(d);
    }
}
