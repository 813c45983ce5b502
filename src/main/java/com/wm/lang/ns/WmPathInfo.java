/*
 * Splits a slash-separated field path into WmPathItem steps, reading each step's name, type,
 * dimension and optional trailing array index. A null path or one with only slashes gives an empty
 * array.
 */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

/**
 * Parses field paths ("/order;2;0/items;2;1[0]/sku;1;0"). A step without type and dimension is a
 * string field, or a document reference when it names a node ("folder:doc").
 */
public final class WmPathInfo {

    private WmPathInfo() {
    }

    public static WmPathItem[] parsePath(String path) {
        List<WmPathItem> items = new ArrayList<>();
        if (path != null) {
            for (String part : path.split("/")) {
                // Empty pieces from a leading, trailing or doubled slash are skipped, so "/a//b/"
                // gives two steps.
                if (part.length() == 0) {
                    continue;
                }
                int index = -1;
                int b = part.lastIndexOf('[');
                // The bracket must follow at least one character. If its text is not a number, the
                // index stays -1 and the bracket text stays in the step, because part is cut only
                // after a parse succeeds.
                if (b > 0 && part.endsWith("]")) {
                    try {
                        index = Integer.parseInt(part.substring(b + 1, part.length() - 1).trim());
                        part = part.substring(0, b);
                    } catch (NumberFormatException e) {
                        index = -1;
                    }
                }
                // Example: "items;2;1[0]" gives name "items", type 2, dimension 1 and index 0.
                String[] f = part.split(";");
                boolean node = f[0].indexOf(':') > 0;
                int type = f.length > 1 ? NSNode.integer(f[1], NSField.FIELD_STRING) : node ? NSField.FIELD_RECORDREF : NSField.FIELD_STRING;
                int dim = f.length > 2 ? NSNode.integer(f[2], NSField.DIM_SCALAR) : NSField.DIM_SCALAR;
                items.add(new WmPathItem(f[0], type, dim, index));
            }
        }
        return items.toArray(new WmPathItem[0]);
    }
}
