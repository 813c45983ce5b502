/*
 * Static helpers over IData cursors: keyed read, write and remove, typed reads of strings,
 * booleans, ints and nested data, whole-record merge, append and deep copy, and sorting record
 * arrays by one key. Keyed helpers reposition the caller's cursor with first(key), so after a call
 * the cursor stands where the search left it; the caller still owns that cursor and must destroy
 * it. Helpers that take whole IData objects open and destroy their own cursors.
 */
package com.wm.data;

import java.io.IOException;
import java.lang.reflect.Array;
import java.math.BigDecimal;
import java.util.Arrays;
import java.util.Comparator;

import com.wm.util.coder.IDataCodable;

/**
 * Helpers that read and write IData pairs through a cursor. The keyed getters move the cursor to
 * the first pair with the key; the getters without a key read the pair at the cursor.
 */
public class IDataUtil {

    private IDataUtil() {
    }

    /** Sets the value of the first pair with the key, or adds the pair at the end. */
    public static void put(IDataCursor cursor, String key, Object value) {
        // Only the first of duplicate keys is changed; later pairs with the same key keep their
        // values.
        if (cursor.first(key)) {
            cursor.setValue(value);
        } else {
            // A failed first(key) leaves the cursor where it was, so it is moved to the last pair
            // before inserting, which places the new pair at the end.
            cursor.last();
            cursor.insertAfter(key, value);
        }
    }

    public static Object get(IDataCursor cursor, String key) {
        // A missing key and a present key with a null value both give null.
        return cursor.first(key) ? cursor.getValue() : null;
    }

    /** Removes the first pair with the key; tells whether there was one. */
    public static boolean remove(IDataCursor cursor, String key) {
        // Short-circuit: delete runs only when first found the key.
        return cursor.first(key) && cursor.delete();
    }

    /** Returns the number of pairs; the cursor is left before the first pair. */
    public static int size(IDataCursor cursor) {
        int n = 0;
        // Homing first makes the count independent of where the cursor stood; homing again leaves
        // it in a known place.
        cursor.home();
        while (cursor.next()) {
            n++;
        }
        cursor.home();
        return n;
    }

    /** Returns the value as text: a String itself, a number, boolean or character as text, else null. */
    public static String getString(IDataCursor cursor) {
        return toText(cursor.getValue());
    }

    public static String getString(IDataCursor cursor, String key) {
        return cursor.first(key) ? getString(cursor) : null;
    }

    /** Like getString, but an empty string gives null. */
    public static String getNonEmptyString(IDataCursor cursor, String key) {
        String s = getString(cursor, key);
        // An empty string and a missing key both give null; whitespace such as " " is returned as
        // it is.
        return s == null || s.length() == 0 ? null : s;
    }

    static String toText(Object o) {
        if (o instanceof String) {
            return (String) o;
        }
        // Numbers, booleans and characters give their toString text (Integer 42 gives "42"); a
        // CharSequence such as a StringBuilder gives its content; arrays, IData and other objects
        // give null.
        if (o instanceof Number || o instanceof Boolean || o instanceof Character || o instanceof CharSequence) {
            return o.toString();
        }
        return null;
    }

    public static String[] getStringArray(IDataCursor cursor, String key) {
        Object o = get(cursor, key);
        // Only a value whose runtime type is a String array matches; an Object[] of strings gives
        // null.
        return o instanceof String[] ? (String[]) o : null;
    }

    /** Returns the value as IData; an IDataCodable or IDataPortable gives its IData. */
    public static IData getIData(IDataCursor cursor) {
        return asIData(cursor.getValue());
    }

    public static IData getIData(IDataCursor cursor, String key) {
        return asIData(get(cursor, key));
    }

    static IData asIData(Object o) {
        // Checked in this order, so an object that is both IData and IDataCodable is returned
        // itself rather than converted.
        if (o instanceof IData) {
            return (IData) o;
        }
        if (o instanceof IDataCodable) {
            return ((IDataCodable) o).getIData();
        }
        if (o instanceof IDataPortable) {
            return ((IDataPortable) o).getAsData();
        }
        return null;
    }

    public static IData[] getIDataArray(IDataCursor cursor, String key) {
        Object o = get(cursor, key);
        return o instanceof IData[] ? (IData[]) o : null;
    }

    /** Reads the value at the cursor as a boolean: Boolean true or the text "true" in any case. */
    public static boolean getBoolean(IDataCursor cursor) {
        Object o = cursor.getValue();
        if (o instanceof Boolean) {
            return (Boolean) o;
        }
        // Any other value is compared by its trimmed text: "TRUE" gives true, while "yes" and
        // Integer 1 give false.
        return o != null && Boolean.parseBoolean(o.toString().trim());
    }

    public static boolean getBoolean(IDataCursor cursor, String key) {
        // A missing key gives false.
        return cursor.first(key) && getBoolean(cursor);
    }

    /** Like getBoolean, but a missing key or null value gives the default. */
    public static boolean getBoolean(IDataCursor cursor, String key, boolean defaultValue) {
        // A null value counts as missing here, whereas the two-argument form reads it as false.
        if (!cursor.first(key) || cursor.getValue() == null) {
            return defaultValue;
        }
        return getBoolean(cursor);
    }

    /** Reads the value at the cursor as an int: a Number, or text holding one. */
    public static int getInt(IDataCursor cursor) {
        Object o = cursor.getValue();
        if (o instanceof Number) {
            // intValue truncates: 3.9 gives 3, and a Long outside int range wraps.
            return ((Number) o).intValue();
        }
        // Text is trimmed and must be a plain integer: "12 " gives 12, and "12.0" throws
        // NumberFormatException. The value must not be null.
        return Integer.parseInt(o.toString().trim());
    }

    /** Like getInt, but a missing key or a value that is no number gives the default. */
    public static int getInt(IDataCursor cursor, String key, int defaultValue) {
        if (!cursor.first(key) || cursor.getValue() == null) {
            return defaultValue;
        }
        try {
            return getInt(cursor);
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    /** Puts each pair of the source into the target, replacing the target's value of the same key. */
    public static void merge(IData source, IData target) {
        if (source == null || target == null) {
            return;
        }
        IDataCursor sc = source.getCursor();
        IDataCursor tc = target.getCursor();
        while (sc.next()) {
            // Each source pair goes through put, so when the source repeats a key the later value
            // wins: a source of {a:1, a:2} leaves the target's a equal to 2.
            put(tc, sc.getKey(), sc.getValue());
        }
        sc.destroy();
        tc.destroy();
    }

    /** Same as merge: the source's pairs overwrite the target's pairs of the same key. */
    public static void copy(IData source, IData target) {
        merge(source, target);
    }

    /** Adds every pair of the source at the end of the target, keeping keys the target already has. */
    public static void append(IData source, IData target) {
        if (source == null || target == null) {
            return;
        }
        IDataCursor sc = source.getCursor();
        IDataCursor tc = target.getCursor();
        // Each insertAfter moves onto the inserted pair, so the source's order is kept at the
        // target's end and duplicate keys are added, not replaced.
        tc.last();
        while (sc.next()) {
            tc.insertAfter(sc.getKey(), sc.getValue());
        }
        sc.destroy();
        tc.destroy();
    }

    /**
     * Copies the data and everything it holds: nested IData, arrays and IData arrays are copied,
     * other values are shared.
     */
    public static IData deepClone(IData data) throws IOException {
        if (data == null) {
            return null;
        }
        return (IData) cloneValue(data);
    }

    private static Object cloneValue(Object o) {
        // A nested IData is rebuilt pair by pair into a new IDataFactory record, each value cloned
        // in turn.
        if (o instanceof IData) {
            IData copy = IDataFactory.create();
            IDataCursor sc = ((IData) o).getCursor();
            IDataCursor tc = copy.getCursor();
            while (sc.next()) {
                tc.insertAfter(sc.getKey(), cloneValue(sc.getValue()));
            }
            sc.destroy();
            tc.destroy();
            return copy;
        }
        if (o != null && o.getClass().isArray()) {
            int n = Array.getLength(o);
            // The copy keeps the component type, so a String[] stays String[] and an IData[] stays
            // IData[] with each element cloned; primitive arrays are boxed and unboxed element by
            // element.
            Object copy = Array.newInstance(o.getClass().getComponentType(), n);
            for (int i = 0; i < n; i++) {
                Array.set(copy, i, cloneValue(Array.get(o, i)));
            }
            return copy;
        }
        // Strings, numbers and all other objects, including IDataCodable values that are not
        // IData, are shared with the original.
        return o;
    }

    public static IData[] sortIDataArrayByKey(IData[] array, String key, int compareType, boolean descending) {
        return sortIDataArrayByKey(array, key, compareType, null, descending);
    }

    /**
     * Sorts the array in place by the value under the key and returns it. compareType 0 compares
     * the values as text, 1 as numbers, 2 as dates in the first of the patterns that parses.
     * Entries without the key come last.
     */
    public static IData[] sortIDataArrayByKey(IData[] array, String key, int compareType, String[] patterns,
                                              boolean descending) {
        if (array == null) {
            return null;
        }
        Comparator<Object> order = (a, b) -> compareKeyValues(a, b, compareType, patterns);
        Comparator<IData> byKey = Comparator.comparing(d -> keyValue(d, key),
                Comparator.nullsLast(descending ? order.reversed() : order));
        Arrays.sort(array, byKey);
        return array;
    }

    private static Object keyValue(IData d, String key) {
        if (d == null) {
            return null;
        }
        IDataCursor c = d.getCursor();
        Object v = get(c, key);
        c.destroy();
        return v;
    }

    private static int compareKeyValues(Object a, Object b, int compareType, String[] patterns) {
        // Values are compared through toString, so a number and its text form compare alike.
        String x = a.toString();
        String y = b.toString();
        if (compareType == 1) {
            // As BigDecimals, "9" against "10" gives -1, while the text comparison below gives 1,
            // as '9' follows '1'.
            return new BigDecimal(x.trim()).compareTo(new BigDecimal(y.trim()));
        }
        // Date comparison needs patterns; compareType 2 with null patterns, and any compareType
        // other than 1 or 2, falls through to text.
        if (compareType == 2 && patterns != null) {
            return Long.compare(parseDate(x, patterns), parseDate(y, patterns));
        }
        return x.compareTo(y);
    }

    private static long parseDate(String s, String[] patterns) {
        for (String p : patterns) {
            try {
                // The first pattern that parses wins, even when a later one would read the text
                // differently.
                return new java.text.SimpleDateFormat(p).parse(s).getTime();
            } catch (java.text.ParseException e) {
                // try the next pattern
            }
        }
        // Text that no pattern parses counts as the earliest possible time, so it sorts first
        // ascending and last descending.
        return Long.MIN_VALUE;
    }
}
