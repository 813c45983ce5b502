/*
 * Derives the server root, the install root and the sub-folder paths from a server directory. That
 * directory may be the server root itself or an instance under its instances folder.
 */
package com.wm.app.b2b.server.migrate.util;

import java.io.File;

/**
 * The folders of a server directory. A server directory is either the server root
 * (<install>/IntegrationServer) or an instance below it (<install>/IntegrationServer/instances/<name>).
 */
public class DirectoryProvider {

    private static final String INSTANCES = "instances";

    public static boolean isMultiInstanceLayout(File serverDir) {
        // For example, /inst/IntegrationServer/instances/default has the parent instances, so it
        // is an instance; /inst/IntegrationServer is not.
        File parent = serverDir.getAbsoluteFile().getParentFile();
        return parent != null && INSTANCES.equals(parent.getName());
    }

    public static File getISRootDir(File serverDir) {
        File dir = serverDir.getAbsoluteFile();
        // An instance climbs two levels, so /inst/IntegrationServer/instances/default gives
        // /inst/IntegrationServer.
        return isMultiInstanceLayout(dir) ? dir.getParentFile().getParentFile() : dir;
    }

    public static File getInstallRootDir(File serverDir) {
        // Null when the server root has no parent.
        return getISRootDir(serverDir).getParentFile();
    }

    public static File getInstancesDir(File serverDir) {
        return new File(getISRootDir(serverDir), INSTANCES);
    }

    /**
     * Config, packages and custom jars resolve under the given directory itself, while instances
     * and migrate hang off the server root.
     */
    public static File getConfigDir(File serverDir) {
        return new File(serverDir, "config");
    }

    public static File getPackageDir(File serverDir) {
        return new File(serverDir, "packages");
    }

    public static File getCustomJarDir(File serverDir) {
        return new File(serverDir, "lib" + File.separator + "jars" + File.separator + "custom");
    }

    public static File getMigrateDir(File serverDir) {
        return new File(getISRootDir(serverDir), "bin" + File.separator + "migrate");
    }
}
