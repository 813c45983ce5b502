/*
 * Decides whether a package may load or be made a dependency by looking for a key component with
 * the package's name. No such component means no licence is needed; otherwise the component must
 * not have expired. A refusal is written to the journal log and reported as false.
 */
package com.wm.app.b2b.server.lic;

import com.wm.app.b2b.server.PackageState;
import com.wm.util.JournalLogger;

import java.util.concurrent.ConcurrentHashMap;

/**
 * Package licences: a package named as a component of the licence key loads only while that
 * component has not expired; other packages need no licence.
 */
public class PackageLicenseManager {

    private static final ConcurrentHashMap<String, PackageState> states = new ConcurrentHashMap<>();

    private PackageLicenseManager() {
    }

    static boolean isLicensed(String pkgName) {
        if (LicUtil.getComponentInfo(pkgName) == null) {
            return true;
        }
        // Uses LicUtil's expiry rule, so a component whose expiry date is missing or unreadable
        // blocks the package.
        return !LicUtil.LICcheckExpiration(pkgName);
    }

    /**
     * Whether the package may load.
     */
    public static boolean loadPackage(String pkgName) {
        if (isLicensed(pkgName)) {
            return true;
        }
        JournalLogger.logError(5, 1, pkgName, pkgName);
        return false;
    }

    /**
     * Whether a package may be made a dependency.
     */
    public static boolean addDependency(String pkgName) {
        if (isLicensed(pkgName)) {
            return true;
        }
        JournalLogger.logError(6, 1, pkgName);
        return false;
    }

    public static void setPackageState(String pkgName, PackageState state) {
        // A null state removes the package's entry, since ConcurrentHashMap does not accept null
        // values.
        if (state == null) {
            states.remove(pkgName);
        } else {
            states.put(pkgName, state);
        }
    }
}
