/*
 * Decides whether a node falls inside a search, by the node's package name and by the folder
 * prefix of its full name.
 */
package com.wm.lang.ns.search;

import java.util.Set;

import com.wm.lang.ns.NSNode;

/**
 * Which nodes a search looks at: those of the named packages (all for none) under a folder
 * (everywhere for none).
 */
public class SearchScope {

    private final Set<String> packages;
    private final String folder;

    public SearchScope(Set<String> packages, String folder) {
        this.packages = packages;
        this.folder = folder;
    }

    public boolean contains(NSNode node) {
        // With a package filter in place, a node without a package is always out.
        if (packages != null && !packages.isEmpty()
                && (node.getPackage() == null || !packages.contains(node.getPackage().getName()))) {
            return false;
        }
        if (folder == null || folder.length() == 0) {
            return true;
        }
        String name = node.getNSName() == null ? "" : node.getNSName().getFullName();
        // Requiring a separator after the folder stops near-misses: folder a.b takes a.b, a.b.c
        // and a.b:svc, but not a.bc.
        return name.equals(folder) || name.startsWith(folder + ".") || name.startsWith(folder + ":");
    }
}
