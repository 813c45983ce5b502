/*
 * Array helpers that view the array as a fixed-size list, without copying it, and hand the work to
 * list operations.
 */
package com.talrero.is.lang;

import com.talrero.is.util.CollectionExt;

import java.util.Arrays;

/**
 * Helpers for arrays.
 */
public class ArrayExt
{
    /** The elements' texts with the separator between them, e.g. join(", ", {"a", "b"}) is "a, b". */
    public static String join(String separator, Object[] elements)
    {
        return CollectionExt.join(separator, Arrays.asList(elements));
    }

    /** Whether the array holds an element equal to the value. */
    public static boolean contains(Object[] elements, Object value)
    {
        // A null array gives false, and a null value matches a null element.
        return elements != null && Arrays.asList(elements).contains(value);
    }
}
