/*
 * Both methods delegate to Arrays.sort with a comparator; that sort is stable, so equal elements
 * keep their order.
 */
package com.wm.util.sort;

import java.util.Arrays;

/**
 * Sorts arrays in place and returns them; a null array is returned as is.
 */
public class QuickSort {

    /** Sorts strings in their natural order; nulls go first. */
    public static String[] sort(String[] a) {
        if (a != null)
            Arrays.sort(a, (x, y) -> x == null ? (y == null ? 0 : -1) : (y == null ? 1 : x.compareTo(y)));
        return a;
    }

    public static Sortable[] sort(Sortable[] a) {
        // Each element's own compareTo decides the order.
        if (a != null)
            Arrays.sort(a, (x, y) -> x.compareTo(y));
        return a;
    }
}
