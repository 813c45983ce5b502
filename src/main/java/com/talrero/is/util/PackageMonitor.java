package com.talrero.is.util;

import com.wm.app.b2b.server.PackageListener;
import com.wm.app.b2b.server.PackageManager;

import java.util.ArrayList;
import java.util.Collection;

/**
 * Notified at package state changes and maintains a collection of those that
 * are active. Packages are considered active while they are being loaded or
 * unloaded.
 */
public class PackageMonitor implements PackageListener {

    /**
     * The list is unsynchronised and holds duplicates, so overlapping loads of one name each add
     * an entry and each remove drops only one.
     */
    private Collection<String> _activePkgs;

    public PackageMonitor() {
        // The listener is registered before the list exists, so an event during construction would
        // hit a null list.
        PackageManager.addPackageListener(this);
        _activePkgs = new ArrayList<String>();
    }

    /**
     * The live list is returned, so callers see later changes and can modify it.
     */
    public Collection getActivePackages() {
        return _activePkgs;
    }

    /** Are there any packages currently being loaded or unloaded? */
    public boolean hasActivePackages() {
        return !_activePkgs.isEmpty();
    }

    /**
     * PackageListener implementation.
     */
    public void preload(String pkgName) throws Exception {
        _activePkgs.add(pkgName);
    }

    public void postload(String pkgName) throws Exception {
        _activePkgs.remove(pkgName);
    }

    public void preunload(String pkgName) throws Exception {
        _activePkgs.add(pkgName);
    }

    public void postunload(String pkgName) throws Exception {
        _activePkgs.remove(pkgName);
    }

}
