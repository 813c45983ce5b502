/*
 * Decides which services transaction metering ignores: whole packages that ISCorePackagesHelper
 * reports as core, with no per-service exceptions.
 */
package com.wm.app.b2b.server.util.metering;

import com.talrero.is.util.ISCorePackagesHelper;

/**
 * What transaction metering leaves out: the services of the server's own core packages.
 */
public class ServiceMeteringExceptionList {

    private ServiceMeteringExceptionList() {
    }

    /**
     * Delegates entirely to the core-package check, so the excluded set follows that helper.
     */
    public static boolean isExcludePackage(String pkgName) {
        return ISCorePackagesHelper.isCorePackage(pkgName);
    }

    /**
     * Whether a service of a left-out package is metered all the same: none of the core
     * packages' services is.
     */
    public static boolean isIncludeService(String svcName) {
        return false;
    }
}
