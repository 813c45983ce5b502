/*
 * Static helpers that turn a GraphQL descriptor's names into namespace references and hand renames
 * on to the descriptor.
 */
package com.talrero.is.graphql;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSReference;

import java.util.ArrayList;
import java.util.List;

/**
 * The services and document types a GraphQL descriptor refers to, and
 * renaming them.
 */
public class NSGraphQLRef {

    public static NSReference[] getDependencies(NSGraphQLDescriptor desc) {
        return desc.getDependencies();
    }

    public static NSReference[] getServices(NSGraphQLDescriptor desc) {
        return refs(desc.getServices());
    }

    public static NSReference[] getDocumentTypes(NSGraphQLDescriptor desc) {
        return refs(desc.getDocumentTypes());
    }

    public static boolean changeReferences(NSGraphQLDescriptor desc, NSName oldName, NSName newName) {
        // Edits the descriptor's arrays in place. Returns true when at least one name was
        // replaced.
        return desc.nodeChanged(oldName, newName);
    }

    private static NSReference[] refs(String[] names) {
        List<NSReference> out = new ArrayList<NSReference>();
        for (String n : names)
            out.add(new NSReference(NSName.create(n), null));
        return out.toArray(new NSReference[0]);
    }
}
