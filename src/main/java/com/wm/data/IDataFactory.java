/*
 * Static factory returning Values instances as IData, built empty, with a size, or from key/value
 * pairs.
 */
package com.wm.data;

import com.wm.util.Values;

/**
 * Creates IData objects.
 */
public class IDataFactory {

    private IDataFactory() {
    }

    public static IData create() {
        return new Values();
    }

    public static IData create(int size) {
        return new Values(size);
    }

    /** Creates an IData holding the given rows of {key, value}, in order. */
    public static IData create(Object[][] pairs) {
        return new Values(pairs);
    }

    /** Creates an IData from alternating keys and values: key1, value1, key2, value2, ... */
    public static IData create(Object... keysAndValues) {
        // Integer division drops an unpaired last argument: five arguments give two pairs and the
        // fifth is ignored.
        Object[][] pairs = new Object[keysAndValues.length / 2][];
        for (int i = 0; i < pairs.length; i++) {
            pairs[i] = new Object[] {keysAndValues[2 * i], keysAndValues[2 * i + 1]};
        }
        return new Values(pairs);
    }
}
