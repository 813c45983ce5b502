/*
 * Keeps a GraphQL descriptor's service names and document type names in two arrays. It persists
 * them through toData and fromData, reports them as namespace dependencies, and rewrites them when
 * a node they name is renamed.
 */
package com.talrero.is.graphql;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.Namespace;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

/**
 * A GraphQL descriptor: the services that resolve its fields ("services")
 * and the document types of its types ("documentTypes").
 */
public class NSGraphQLDescriptor extends NSNode {
    public static final NSType TYPE = NSType.create("graphQLDescriptor");

    /**
     * Both arrays start empty, never null, and fromData keeps them that way.
     */
    private String[] services = new String[0];
    private String[] documentTypes = new String[0];

    public NSGraphQLDescriptor(Namespace ns, NSPackage pkg, NSName name) {
        super(ns, pkg, name, TYPE);
    }

    public String[] getServices() {
        // Returns the held array, not a copy; nodeChanged edits this same array in place.
        return services;
    }

    public String[] getDocumentTypes() {
        return documentTypes;
    }

    public NSReference[] getDependencies() {
        // Service references come first, then document type references, each tagged with the name
        // of the list it came from.
        List<NSReference> refs = new ArrayList<NSReference>();
        for (String s : services)
            refs.add(new NSReference(NSName.create(s), "services"));
        for (String d : documentTypes)
            refs.add(new NSReference(NSName.create(d), "documentTypes"));
        return refs.toArray(new NSReference[0]);
    }

    public boolean nodeChanged(NSName oldName, NSName newName) {
        boolean changed = false;
        for (String[] names : new String[][] { services, documentTypes }) {
            for (int i = 0; i < names.length; i++) {
                // Matches the full name exactly and replaces every match in both lists. When X is
                // renamed to Y, each entry equal to X becomes Y and the result is true; with no
                // match nothing changes and the result is false.
                if (names[i].equals(oldName.getFullName())) {
                    names[i] = newName.getFullName();
                    changed = true;
                }
            }
        }
        return changed;
    }

    protected Values toData() {
        Values v = super.toData();
        v.put("services", services);
        v.put("documentTypes", documentTypes);
        return v;
    }

    protected void fromData(Values v) {
        super.fromData(v);
        Object s = v.get("services");
        // A missing key, or a value of another type, gives an empty array rather than null.
        services = s instanceof String[] ? (String[]) s : new String[0];
        Object d = v.get("documentTypes");
        documentTypes = d instanceof String[] ? (String[]) d : new String[0];
    }
}
