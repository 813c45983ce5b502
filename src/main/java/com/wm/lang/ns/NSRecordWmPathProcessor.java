/*
 * Walks a document one path step at a time, matching each step to a field by name.
 */
package com.wm.lang.ns;

/**
 * Finds the field a path leads to in a document.
 */
public final class NSRecordWmPathProcessor {

    private NSRecordWmPathProcessor() {
    }

    /** The field the steps lead to from the document, or null. */
    public static NSField get(NSRecord rec, WmPathItem[] items) {
        NSField f = rec;
        for (WmPathItem item : items) {
            // A step past a field that is not a document ends the walk with null, and an empty
            // step list returns the document itself. Each step follows only the first field of
            // that name.
            if (!(f instanceof NSRecord)) {
                return null;
            }
            f = ((NSRecord) f).getFieldByName(item.getName());
            if (f == null) {
                return null;
            }
        }
        return f;
    }
}
