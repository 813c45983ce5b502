package com.wm.data;

/**
 * A cursor whose operations are atomic with respect to other shared cursors on the same data.
 */
public interface IDataSharedCursor extends IDataCursor {
}
