/*
 * Reads, writes and removes values in a pipeline IData by a map field path. parse reduces the path
 * to parallel arrays of field names and array indexes, dropping the type and dimension parts. get
 * walks those arrays directly. exists, put and delete first find the document that holds the last
 * field through holder, which for put creates missing documents and arrays on the way.
 */
package com.wm.lang.flow;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.List;

/**
 * A field path of a flow map, such as "/order;2;0/items;2;1[0]/sku;1;0": each
 * part is a field name, its type and dimension, and an optional array index.
 * A path without "/" or ";" is taken as one plain field name.
 */
final class PipelinePath {
  /**
   * names and indexes always have the same length; an index of -1 means the part has none.
   */
  final String[] names;
  final int[] indexes;

  private PipelinePath(String[] names, int[] indexes) {
    this.names = names;
    this.indexes = indexes;
  }

  static PipelinePath parse(String path) {
    List<String> names = new ArrayList<String>();
    List<Integer> idx = new ArrayList<Integer>();
    if (path != null) {
      for (String part : path.split("/")) {
        if (part.length() == 0)
          continue;
        int index = -1;
        int b = part.indexOf('[');
        // For "items;2;1[0]", the index is 0 and the name is "items". An unreadable index such as
        // "[x]" gives -1, but the brackets are still cut off.
        if (b >= 0 && part.endsWith("]")) {
          try {
            index = Integer.parseInt(part.substring(b + 1, part.length() - 1).trim());
          } catch (NumberFormatException e) {
            index = -1;
          }
          part = part.substring(0, b);
        }
        int semi = part.indexOf(';');
        // Everything from the first ';' on, that is the type and dimension, is dropped.
        names.add(semi < 0 ? part : part.substring(0, semi));
        idx.add(index);
      }
    }
    int[] ix = new int[idx.size()];
    for (int i = 0; i < ix.length; i++)
      ix[i] = idx.get(i);
    return new PipelinePath(names.toArray(new String[0]), ix);
  }

  boolean isEmpty() {
    return names.length == 0;
  }

  /**
   * On an empty path this throws ArrayIndexOutOfBoundsException, so exists, put and delete expect
   * at least one name.
   */
  String leaf() {
    return names[names.length - 1];
  }

  /** The value at the path, or null. */
  Object get(IData data) {
    Object cur = data;
    for (int i = 0; i < names.length; i++) {
      if (!(cur instanceof IData))
        return null;
      IDataCursor c = ((IData) cur).getCursor();
      cur = c.first(names[i]) ? c.getValue() : null;
      c.destroy();
      if (indexes[i] >= 0)
        cur = element(cur, indexes[i]);
    }
    return cur;
  }

  boolean exists(IData data) {
    IData holder = holder(data, false);
    if (holder == null)
      return false;
    IDataCursor c = holder.getCursor();
    boolean found = c.first(leaf());
    c.destroy();
    // With an index on the last part, the field counts as present only if that element is not
    // null.
    return found && (indexes[names.length - 1] < 0 || get(data) != null);
  }

  /** Sets the value at the path, making the documents on the way. */
  void put(IData data, Object value) {
    IData holder = holder(data, true);
    String leaf = leaf();
    int index = indexes[names.length - 1];
    IDataCursor c = holder.getCursor();
    try {
      if (index >= 0) {
        Object arr = c.first(leaf) ? c.getValue() : null;
        // setElement may return a new array, longer or of a wider type, so it is written back to
        // the field.
        arr = setElement(arr, index, value);
        if (c.first(leaf))
          c.setValue(arr);
        else
          c.insertAfter(leaf, arr);
      } else if (c.first(leaf)) {
        c.setValue(value);
      } else {
        // A new plain field goes at the end of the holder.
        c.last();
        c.insertAfter(leaf, value);
      }
    } finally {
      c.destroy();
    }
  }

  /** Removes the field at the path. */
  void delete(IData data) {
    IData holder = holder(data, false);
    if (holder == null)
      return;
    IDataCursor c = holder.getCursor();
    if (c.first(leaf()))
      c.delete();
    c.destroy();
  }

  private IData holder(IData data, boolean create) {
    IData cur = data;
    for (int i = 0; i < names.length - 1; i++) {
      IDataCursor c = cur.getCursor();
      Object next = c.first(names[i]) ? c.getValue() : null;
      if (indexes[i] >= 0) {
        Object el = element(next, indexes[i]);
        // With create, an element that is not a document is replaced by a new one and the array is
        // stored again. Without create, the walk ends with null.
        if (!(el instanceof IData) && create) {
          el = IDataFactory.create();
          next = setElement(next, indexes[i], el);
          if (c.first(names[i]))
            c.setValue(next);
          else
            c.insertAfter(names[i], next);
        }
        next = el;
      } else if (!(next instanceof IData) && create) {
        next = IDataFactory.create();
        if (c.first(names[i]))
          c.setValue(next);
        else {
          c.last();
          c.insertAfter(names[i], next);
        }
      }
      c.destroy();
      if (!(next instanceof IData))
        return null;
      cur = (IData) next;
    }
    return cur;
  }

  private static Object element(Object arr, int i) {
    if (arr instanceof Object[]) {
      Object[] a = (Object[]) arr;
      return i < a.length ? a[i] : null;
    }
    return null;
  }

  private static Object setElement(Object arr, int i, Object value) {
    Object[] a;
    if (arr instanceof Object[]) {
      a = (Object[]) arr;
      if (i >= a.length) {
        // The array grows to i + 1 and keeps its element type: a String[] {"a"} set at index 2
        // becomes {"a", null, value}.
        Object[] b = (Object[]) java.lang.reflect.Array.newInstance(a.getClass().getComponentType(), i + 1);
        System.arraycopy(a, 0, b, 0, a.length);
        a = b;
      }
    } else {
      // A new array takes its type from the value: String[], IData[] or Object[].
      a = value instanceof String ? new String[i + 1] : (value instanceof IData ? new IData[i + 1] : new Object[i + 1]);
    }
    // A value the element type cannot hold moves the contents to an Object[], so storing an IData
    // into a String[] gives an Object[].
    if (value != null && !a.getClass().getComponentType().isInstance(value)) {
      Object[] b = new Object[a.length];
      System.arraycopy(a, 0, b, 0, a.length);
      a = b;
    }
    a[i] = value;
    return a;
  }

  public String toString() {
    StringBuilder b = new StringBuilder();
    for (int i = 0; i < names.length; i++) {
      // Type and dimension parts are not kept, so the text reads like "/items[0]/sku".
      b.append('/').append(names[i]);
      if (indexes[i] >= 0)
        b.append('[').append(indexes[i]).append(']');
    }
    return b.toString();
  }
}
