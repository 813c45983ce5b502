/*
 * Picks the loader implementation on each call from a boolean server setting, creating a new
 * loader every time.
 */
package com.wm.app.b2b.server.packageLoader;

import com.wm.app.b2b.server.PackageManager;
import com.wm.util.Config;

/**
 * Chooses the package loader: the parallel one when
 * watt.server.package.parallel.load is true, else the serial one.
 */
public class PackageLoaderFactory {

    public static final String KEY_PACKAGE_PARALLEL_THREADS = "watt.server.package.parallel.threads";
    public static final String DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS = "4";

    public static AbstractPackageLoader createPackageLoader() {
        // A missing property reads as false, which gives the serial loader.
        if (Config.getBooleanProperty(false, PackageManager.KEY_PACKAGE_PARALLEL_LOAD))
            return new ParallelPackageLoader();
        return new SerialPackageLoader();
    }
}
