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
}
