/*
 * A namespace folder built on NSInterface; its constructors only set the namespace, package and
 * name. gatherNodes walks the folder's children depth first under an InterfaceFilter.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;

import java.util.List;

/**
 * A folder of the server's namespace (node.idf); its nodes field lists the nodes below it.
 */
public class Interface extends NSInterface {

    public Interface(NSName name) {
        // The single-argument form leaves both the namespace and the package null.
        this(null, name);
    }

    public Interface(com.wm.lang.ns.Namespace ns, NSName name) {
        super(ns, null, name);
    }

    public Interface(com.wm.lang.ns.Namespace ns, NSPackage pkg, NSName name) {
        super(ns, pkg, name);
    }

    /** Adds the nodes below this folder that the filter includes, descending into the folders it lets through. */
    public void gatherNodes(InterfaceFilter filter, List<NSNode> results) {
        for (NSNode node : getNodes()) {
            if (filter.include(node)) {
                results.add(node);
            }
            // Inclusion and descent are tested separately, so a filter can skip a folder yet still
            // collect the nodes below it. Results come depth first, with a folder just before its
            // contents.
            if (node instanceof Interface && filter.recurse((Interface) node)) {
                ((Interface) node).gatherNodes(filter, results);
            }
        }
    }
}
