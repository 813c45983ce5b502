/*
 * Walks IData documents by parsed map path items, one field per item.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.WmPathItem;

/**
 * Reads a value out of an IData by the steps of a map path.
 */
public class IDataWmPathProcessor {

  /** The value the steps lead to, or null. */
  public static Object getNode(IData data, WmPathItem[] items) {
    Object cur = data;
    // Null items return the data itself; a step into a value that is not a document gives null.
    for (int i = 0; items != null && i < items.length; i++) {
      if (!(cur instanceof IData))
        return null;
      IDataCursor c = ((IData) cur).getCursor();
      cur = c.first(items[i].getName()) ? c.getValue() : null;
      c.destroy();
      // A negative index takes the field's value as it is; an index past the array's end gives
      // null.
      if (items[i].getIndex() >= 0)
        cur = cur instanceof Object[] && items[i].getIndex() < ((Object[]) cur).length
            ? ((Object[]) cur)[items[i].getIndex()] : null;
    }
    return cur;
  }

  /** A cursor on the data's field the step names (its first pair of that name), or null. */
  public static IDataCursor findCursor(IData data, WmPathItem item) {
    if (data == null || item == null)
      return null;
    IDataCursor c = data.getCursor();
    // On success, the caller owns the returned cursor and has to destroy it.
    if (c.first(item.getName()))
      return c;
    c.destroy();
    return null;
  }
}
