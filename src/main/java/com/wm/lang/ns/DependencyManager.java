/*
 * Declares the namespace's dependency tracking. Nodes are registered and unregistered, and a
 * node's references are returned as NSReference arrays. The nodes it refers to, and the nodes that
 * depend on it, are reported as IData or as name lists, each passed through a Filter. A registry's
 * known references can be extended with appendReferences.
 */
package com.wm.lang.ns;

import java.io.File;

import com.wm.data.IData;

/**
 * Keeps track of which nodes refer to which: the references of a node, its dependents, and the
 * references that do not resolve. The server's implementation is DependencyManagerClassic.
 */
public abstract class DependencyManager {

    public static final String DEPENDENCY_MANAGER_ENABLE_WATT = "watt.server.ns.dependencyManager";
    public static final String DEPENDENCY_MANAGER_ENABLE_WATT_DEFAULT = "true";

    /** The key under which dependency results list the nodes that refer to a node. */
    public static final String REFERENCED_BY = "referencedBy";

    /** Chooses and screens the nodes a query reports. */
    public interface Filter {

        /** The node when the filter takes it, else null. */
        Object filter(Object node);

        /** The node when the current user may see it, else null. */
        Object securityFilter(Object node);
    }

    public abstract boolean isEnabled();

    public abstract boolean register(Object node);

    public abstract boolean unregister(Object node);

    public abstract void registerDSP(File pubFile);

    public abstract NSReference[] getReferenceInfo(Object node);

    public abstract IData getReferenced(Object node, Filter filter);

    public abstract IData getDependent(Object node, Filter filter);

    public abstract String[] getDependentNodes(Object node, Filter filter, Object[] excluded, boolean shallow);

    public abstract String[] getDependentNodes(Object node, Filter filter, Object[] excluded);

    /** Adds references of the node to those already known; false when there is nothing to add to. */
    public abstract boolean appendReferences(Object node, NSReference[] refs);
}
