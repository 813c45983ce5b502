/*
 * Wraps the IData with Values.use on every read and gives null for a null IData, so callers need
 * no null check first.
 */
package com.wm.data;

import com.wm.util.Values;

/**
 * Reads an IData the way a Values is read: by key, the first pair with the key.
 */
public class ValuesEmulator {

    private ValuesEmulator() {
    }

    public static Object get(IData data, String key) {
        return data == null ? null : Values.use(data).get(key);
    }

    public static String getString(IData data, String key) {
        return data == null ? null : Values.use(data).getString(key);
    }
}
