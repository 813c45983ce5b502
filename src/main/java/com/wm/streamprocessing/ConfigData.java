/*
 * Helpers shared by the step and definition classes that read typed values out of IData and write
 * them back as strings, so an object written with of() reads back through string, number and
 * constant. Each reader opens its own cursor and destroys it, and a null IData gives null or the
 * default.
 */
package com.wm.streamprocessing;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

/**
 * Reading and writing the IData form of the stream processing configs.
 */
public final class ConfigData {

    private ConfigData() {
    }

    public static String string(IData data, String key) {
        if (data == null) {
            return null;
        }
        IDataCursor c = data.getCursor();
        try {
            return IDataUtil.getString(c, key);
        } finally {
            c.destroy();
        }
    }

    public static IData[] array(IData data, String key) {
        if (data == null) {
            return null;
        }
        IDataCursor c = data.getCursor();
        try {
            return IDataUtil.getIDataArray(c, key);
        } finally {
            c.destroy();
        }
    }

    public static long number(IData data, String key, long dflt) {
        String s = string(data, key);
        // A blank or absent value gives dflt; any other text must parse as a long after trimming,
        // else NumberFormatException.
        return s == null || s.trim().isEmpty() ? dflt : Long.parseLong(s.trim());
    }

    /** The constant of an enum named by the key (ignoring case), or the default. */
    public static <E extends Enum<E>> E constant(IData data, String key, Class<E> type, E dflt) {
        String s = string(data, key);
        if (s == null || s.isEmpty()) {
            return dflt;
        }
        for (E e : type.getEnumConstants()) {
            if (e.name().equalsIgnoreCase(s)) {
                return e;
            }
        }
        // An unknown name fails at once with the key in the message; groupBy "byField" gives
        // "Unsupported groupBy: byField".
        throw new IllegalArgumentException("Unsupported " + key + ": " + s);
    }

    /** New IData of the pairs whose values are not null. */
    public static IData of(Object... pairs) {
        IData data = IDataFactory.create();
        IDataCursor c = data.getCursor();
        // Pairs alternate key then value, and an odd count throws ArrayIndexOutOfBoundsException.
        // Null values are skipped, so reading back yields the default. Enums, numbers and booleans
        // are stored as strings, e.g. 0L as "0".
        for (int i = 0; i < pairs.length; i += 2) {
            Object v = pairs[i + 1];
            if (v != null) {
                IDataUtil.put(c, (String) pairs[i], v instanceof Enum || v instanceof Number || v instanceof Boolean ? v.toString() : v);
            }
        }
        c.destroy();
        return data;
    }
}
