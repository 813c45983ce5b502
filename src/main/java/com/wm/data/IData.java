package com.wm.data;

/**
 * An ordered list of key/value pairs. A key may occur more than once; the pairs are walked and
 * edited through cursors.
 */
public interface IData {

    /** Returns a new cursor, positioned before the first pair. */
    IDataCursor getCursor();

    /** Returns a new cursor whose operations are safe while other threads edit the same data. */
    IDataSharedCursor getSharedCursor();
}
