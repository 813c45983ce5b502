/*
 * Tracks processed packages by name in a copy-on-write set, so isPackageProcessed reads without a
 * lock while packages are added or removed.
 */
package com.wm.app.b2b.server.cm;

import com.wm.app.b2b.server.Package;

import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * The common messaging runtime's view of the loaded packages: the packages
 * whose messaging nodes it serves.
 */
public class RuntimeConfiguration {
	private final Set<String> packages = new CopyOnWriteArraySet<String>();

	public void processPackage(Package pkg) {
		// Kept by name only, so adding a package of a name already held leaves the set unchanged.
		packages.add(pkg.getName());
	}

	public void removePackage(Package pkg) {
		packages.remove(pkg.getName());
	}

	public boolean isPackageProcessed(String name) {
		return packages.contains(name);
	}
}
