/*
 * Wraps a trimmed map path string and parses it into WmPathItem steps on demand.
 */
package com.wm.lang.flow;

import com.wm.lang.ns.WmPathInfo;
import com.wm.lang.ns.WmPathItem;

/**
 * A parsed field path of a flow map ("/doc;2;0/field;1;0", "doc/field",
 * "list;1;1[2]").
 */
public class MapWmPathInfo {
  private final String path;

  private MapWmPathInfo(String path) {
    this.path = path;
  }

  /** The parsed path, or null for an empty one. */
  public static MapWmPathInfo create(String path) {
    if (path == null || path.trim().length() == 0)
      return null;
    return new MapWmPathInfo(path.trim());
  }

  public String getPathString() {
    return path;
  }

  public WmPathItem[] getPathItems() {
    // The path is parsed anew on each call; nothing is cached.
    return WmPathInfo.parsePath(path);
  }
}
