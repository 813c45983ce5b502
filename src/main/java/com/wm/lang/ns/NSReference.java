/*
 * Immutable pair of a referenced name and a location, with REFERENCE_NONE as the shared empty
 * result. addRecordRefs walks a document tree and adds one reference per document reference field,
 * tagged with its slash-separated path.
 */
package com.wm.lang.ns;

import java.util.List;

/**
 * A reference from one node to another: the referenced node's name and where in the
 * referring node the reference sits (a path, or a kind such as "PARENT_TRIGGER").
 */
public class NSReference {

    public static final NSReference[] REFERENCE_NONE = new NSReference[0];

    private final NSName reference;
    private final String path;

    public NSReference(NSName reference, String path) {
        this.reference = reference;
        this.path = path;
    }

    public NSName getReference() {
        return reference;
    }

    public String getPath() {
        return path;
    }

    /** Adds a reference for each document reference in the record, at any depth. */
    static void addRecordRefs(List<NSReference> refs, NSRecord rec) {
        // The seen set keeps the walk from entering the same record twice, which also ends cycles
        // among nested records.
        addRecordRefs(refs, rec, "", new java.util.HashSet<>());
    }

    private static void addRecordRefs(List<NSReference> refs, NSRecord rec, String path, java.util.Set<NSRecord> seen) {
        if (rec == null || !seen.add(rec)) {
            return;
        }
        for (NSField f : rec.getFields()) {
            // A field b inside a field a gets the path "/a/b".
            String p = path + "/" + f.getName();
            // The NSRecordRef test must come first because a reference is also an NSRecord;
            // references are recorded but not followed into their targets.
            if (f instanceof NSRecordRef) {
                NSName target = ((NSRecordRef) f).getTargetName();
                if (target != null) {
                    refs.add(new NSReference(target, p));
                }
            } else if (f instanceof NSRecord) {
                addRecordRefs(refs, (NSRecord) f, p, seen);
            }
        }
    }

    @Override
    public String toString() {
        // Prints the name, then a space and the path; with a null path only the name is printed.
        return reference + (path == null ? "" : " " + path);
    }
}
