/*
 * Declares the lookup, registration and removal of nodes by name that the node classes use;
 * subclasses supply the storage behind them.
 */
package com.wm.lang.ns;

/**
 * The namespace: the nodes of the loaded packages, by name. The server's namespace
 * (com.wm.app.b2b.server.ns.Namespace) holds them.
 */
public abstract class Namespace {

    public abstract NSNode getNode(NSName name);

    public NSNode getNode(String name) {
        return getNode(NSName.create(name));
    }

    public boolean nodeExists(NSName name) {
        // Relies on getNode returning null for a name it does not hold.
        return getNode(name) != null;
    }

    public abstract NSPackage getPackage(String name);

    /** Registers the node under its own name and package. */
    public abstract void putNode(NSNode node);

    /** Takes the node out of the namespace; returns it, or null when it was not there. */
    public abstract NSNode deleteNode(NSName name);
}
