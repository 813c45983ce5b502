/*
 * Contract for a positioned cursor over an IData's ordered pairs, with movement, keyed search,
 * editing and insertion; all work on one IData goes through such cursors, and destroy ends a
 * cursor's use.
 */
package com.wm.data;

/**
 * Walks and edits the pairs of an IData. A new cursor stands before the first pair; the
 * positioning methods return false, leaving the cursor where it was, when there is no such pair.
 */
public interface IDataCursor {

    /** Returns the key of the pair at the cursor, or null if the cursor is on no pair. */
    String getKey();

    /** Replaces the key of the pair at the cursor. */
    void setKey(String key);

    /** Returns the value of the pair at the cursor, or null if the cursor is on no pair. */
    Object getValue();

    /** Replaces the value of the pair at the cursor. */
    void setValue(Object value);

    /**
     * Removes the pair at the cursor. The cursor keeps its index, so it then stands on the pair
     * that followed the removed one.
     */
    boolean delete();

    /** Inserts a pair before the cursor and moves the cursor onto it. */
    void insertBefore(String key, Object value);

    /** Inserts a pair after the cursor and moves the cursor onto it. */
    void insertAfter(String key, Object value);

    /** Moves the cursor before the first pair. */
    void home();

    /** Tells whether a pair follows the cursor. */
    boolean hasMoreData();

    /**
     * Moves onto the first pair; false when the data is empty.
     */
    boolean first();

    /** Moves to the first pair with the given key. */
    boolean first(String key);

    /**
     * Moves onto the last pair; false when the data is empty.
     */
    boolean last();

    /**
     * From a new cursor's place before the first pair, next moves onto the first, so while
     * (c.next()) visits each pair once.
     */
    boolean next();

    /** Moves to the next pair, after the cursor, with the given key. */
    boolean next(String key);

    /**
     * Moves to the pair before the cursor; false at the first pair.
     */
    boolean previous();

    /** Releases the cursor; it must not be used afterwards. */
    void destroy();
}
