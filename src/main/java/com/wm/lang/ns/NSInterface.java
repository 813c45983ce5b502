/*
 * A folder node that keeps its child nodes in a Vector and lets callers list, filter, add and
 * remove them. Every method here that touches the vector locks on it, and the readers loop over an
 * array copy taken under that lock.
 */
package com.wm.lang.ns;

import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

/**
 * A folder of the namespace; it holds the nodes below it.
 */
public class NSInterface extends NSNode {

    public static final NSType TYPE = NSType.create("interface");

    /**
     * Public and raw; code that uses it directly has to lock on it, as the methods here do.
     */
    public Vector nodes = new Vector();

    public NSInterface(Namespace ns, NSPackage pkg, NSName name) {
        super(ns, pkg, name, TYPE);
    }

    public NSNode[] getNodes() {
        synchronized (nodes) {
            return (NSNode[]) nodes.toArray(new NSNode[0]);
        }
    }

    /** The child nodes of any of the types. */
    public NSNode[] getNodesByType(NSType[] types) {
        List<NSNode> found = new ArrayList<>();
        for (NSNode n : getNodes()) {
            for (NSType t : types) {
                // Null entries in types are skipped, and the break adds a node only once even when
                // it matches several types.
                if (t != null && t.equals(n.getNodeTypeObj())) {
                    found.add(n);
                    break;
                }
            }
        }
        return found.toArray(new NSNode[0]);
    }

    public void addNode(NSNode node) {
        synchronized (nodes) {
            // A node already present, by equals, is not added a second time.
            if (!nodes.contains(node)) {
                nodes.add(node);
            }
        }
    }

    public boolean removeNode(NSNode node) {
        synchronized (nodes) {
            return nodes.remove(node);
        }
    }

    /** A folder that holds a REST resource node. */
    public boolean isRESTResource() {
        for (NSNode n : getNodes()) {
            if (n instanceof NSRESTResource) {
                return true;
            }
        }
        return false;
    }
}
