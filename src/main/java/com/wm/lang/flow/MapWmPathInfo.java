package com.wm.lang.flow;

/**
 * A parsed field path of a flow map ("/doc;2;0/field;1;0", "doc/field",
 * "list[2]").
 */
public class MapWmPathInfo {
  private final String path;
  private final PipelinePath parsed;

  private MapWmPathInfo(String path) {
    this.path = path;
    this.parsed = PipelinePath.parse(path);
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

  /** The steps of the path: each a field name, with "[i]" when it picks an array element. */
  public String[] getPathItems() {
    String[] items = new String[parsed.names.length];
    for (int i = 0; i < items.length; i++)
      items[i] = parsed.names[i] + (parsed.indexes[i] >= 0 ? "[" + parsed.indexes[i] + "]" : "");
    return items;
  }

  PipelinePath getPipelinePath() {
    return parsed;
  }
}
