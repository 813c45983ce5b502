package com.wm.lang.flow;

import com.wm.data.IData;

/**
 * Reads a value out of an IData by the steps of a map path.
 */
public class IDataWmPathProcessor {

  /** The value the steps lead to, or null. */
  public static Object getNode(IData data, String[] items) {
    if (data == null || items == null)
      return null;
    return PipelinePath.parse(String.join("/", items)).get(data);
  }
}
