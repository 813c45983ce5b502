/*
 * Hands out the class loader that server code should load through, choosing it again by a system
 * property on every call.
 */
package com.wm.app;

import java.net.URL;

/**
 * The application the server runs in: the class loader that loaded it.
 */
public class Application {

    private static CustomClassLoader custom;

    /**
     * The loader of the server's own classes; with watt.server.classloader.enableRuntimeStaticJarLoading
     * a CustomClassLoader over it, to which packages add their static jars as they load.
     */
    public static synchronized ClassLoader getApplicationClassLoader() {
        if (!Boolean.getBoolean("watt.server.classloader.enableRuntimeStaticJarLoading")) {
            return Application.class.getClassLoader();
        }
        // Made once under the class lock and then reused, so jars added to it stay visible; if the
        // property is later off, the plain loader is returned and this one is kept.
        if (custom == null) {
            custom = new CustomClassLoader(new URL[0], Application.class.getClassLoader());
        }
        return custom;
    }
}
