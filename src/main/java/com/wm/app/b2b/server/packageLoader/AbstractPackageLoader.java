/*
 * The base of the serial and parallel package loaders: subclasses build the requirement graph,
 * derive a load order and load the packages, and they share properRequiredManifest to decide
 * whether one requirement is met.
 */
package com.wm.app.b2b.server.packageLoader;

import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;

import java.util.Hashtable;
import java.util.List;

/**
 * Orders packages by their requirements and loads them.
 */
public abstract class AbstractPackageLoader {

    /** The package names in load order; packages whose requirements cannot be met are disabled. */
    public abstract String[] getLoadOrder(Hashtable<String, Manifest> gManifests);

    /** The dependency graph of the packages. */
    public abstract Hashtable<String, GraphNode> makeGraph(Hashtable<String, Manifest> gManifests,
            List<GraphNode> gNodesWithNoDeps);

    /** Loads the packages, then (online) runs their startup and admin services. */
    public abstract void loadPackages(Hashtable<String, Manifest> gManifests, boolean isSafeBoot, boolean offline);

    /** Whether the required package is there, enabled, and of a version the requirement accepts. */
    protected boolean properRequiredManifest(Manifest.Requires mr, Manifest reqManifest) {
        // A missing or disabled package fails the requirement whatever the version.
        if (reqManifest == null || !reqManifest.isEnabled())
            return false;
        String req = mr.getVersion();
        // A blank required version accepts any version, so only presence and enabled status count.
        if (req == null || req.trim().length() == 0)
            return true;
        // The requirement is trimmed, so " 1.0 " is checked as 1.0.
        return PackageManager.checkDependencyVersion(req.trim(), reqManifest.getVersion());
    }
}
