package com.wm.util.sort;

/**
 * Something {@link QuickSort} can order.
 */
public interface Sortable {
    /** Negative, zero or positive as this sorts before, with or after the other. */
    public int compareTo(Sortable other);
}
