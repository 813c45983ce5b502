/*
 * Static equality and hash helpers that accept nulls; the protected constructor allows the asset
 * publisher's subclass.
 */
package com.talrero.is.lang;

import java.util.Arrays;

/**
 * Null-safe helpers for equality and hash codes.
 */
public class ObjectExt {

    protected ObjectExt() {
    }

    /** True when both are null, or both are equal. */
    public static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }

    /** A hash code built from the given values, nulls allowed. */
    public static int createHashCode(Object... values) {
        // Order counts, so (1, 2) and (2, 1) hash differently, and a null element adds 0.
        return Arrays.hashCode(values);
    }
}
