/*
 * include picks the nodes to collect; recurse descends into every folder by default, so a filter
 * need only implement include.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSNode;

/**
 * Chooses the nodes Interface.gatherNodes collects, and the folders it descends into.
 */
public interface InterfaceFilter {

    boolean include(NSNode node);

    default boolean recurse(Interface inf) {
        return true;
    }
}
