/*
 * Splits node field paths into steps and walks field paths through document records. parsePath and
 * getSignatureType read the slash-separated form, where the segment after the node name counts as
 * a signature part only when it is input or output. getPathNodes follows a field path from a
 * record down through nested records. One shared instance, returned by current(), serves all
 * callers and holds no state.
 */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;

/**
 * Paths that name a field in a node's signature or document: the node's name, then for a
 * service "/input" or "/output", then the field path - "a.b:svc/input/order;2;0/id;1;0".
 */
public class ServicePathInfo {

    public static final int SIGNATURE_UNKNOWN = -1;
    public static final int SIGNATURE_INPUT = 0;
    public static final int SIGNATURE_OUTPUT = 1;

    private static final ServicePathInfo current = new ServicePathInfo();

    /** A step of a path: the node, the signature part or a field, with the field path up to it. */
    public static class ServicePathItem {

        private final String name;
        private final String subPath;
        private final String type;

        public ServicePathItem(String name, String subPath) {
            this(name, subPath, null);
        }

        public ServicePathItem(String name, String subPath, String type) {
            this.name = name;
            this.subPath = subPath;
            this.type = type;
        }

        /** What the step names in its node, such as the attribute of a flow step; null if nothing. */
        public String getType() {
            return type;
        }

        public String getName() {
            return name;
        }

        /** The field path from the first field to this step ("/order;2;0/id;1;0"); "" before. */
        public String getSubPath() {
            return subPath;
        }
    }

    public static ServicePathInfo current() {
        return current;
    }

    public ServicePathItem[] parsePath(String absolutePath) {
        List<ServicePathItem> items = new ArrayList<>();
        String[] parts = absolutePath.split("/");
        StringBuilder sub = new StringBuilder();
        for (int i = 0; i < parts.length; i++) {
            if (parts[i].length() == 0) {
                // Empty segments, such as those from doubled slashes, make no step.
                continue;
            }
            // The node name, and an input or output right after it, are heads that add nothing to
            // the sub-path; every later segment extends it. Example:
            // "a.b:svc/input/order;2;0/id;1;0" gives sub-paths "", "", "/order;2;0" and
            // "/order;2;0/id;1;0", while for a document "doc/x" the second step is a field with
            // sub-path "/x".
            boolean head = i == 0 || (i == 1 && signature(parts[1]) != SIGNATURE_UNKNOWN);
            if (!head) {
                sub.append('/').append(parts[i]);
            }
            items.add(new ServicePathItem(parts[i], sub.toString()));
        }
        return items.toArray(new ServicePathItem[0]);
    }

    /** Whether the path names a field of the input or the output signature. */
    public int getSignatureType(String absolutePath) {
        String[] parts = absolutePath == null ? new String[0] : absolutePath.split("/");
        // Null, or a path holding only a node name, gives SIGNATURE_UNKNOWN.
        return parts.length > 1 ? signature(parts[1]) : SIGNATURE_UNKNOWN;
    }

    private static int signature(String part) {
        return "input".equals(part) ? SIGNATURE_INPUT : "output".equals(part) ? SIGNATURE_OUTPUT : SIGNATURE_UNKNOWN;
    }

    /** The fields along the field path in the document, up to where the path stops matching. */
    public Object[] getPathNodes(NSRecord rec, String path) {
        List<Object> nodes = new ArrayList<>();
        NSField f = rec;
        for (WmPathItem item : WmPathInfo.parsePath(path)) {
            // Stops at the first step whose parent is not a record or has no field of that name,
            // so the result may be shorter than the path; the starting record itself is never
            // included.
            if (!(f instanceof NSRecord) || (f = ((NSRecord) f).getFieldByName(item.getName())) == null) {
                break;
            }
            nodes.add(f);
        }
        return nodes.toArray();
    }
}
