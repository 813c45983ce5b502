/*
 * Lazily creates and starts a single embedded OSGi framework and hands out its bundle context.
 * getContext is synchronized, so concurrent first callers start only one framework. The
 * implementation is the first FrameworkFactory that ServiceLoader finds, and its storage is
 * cleaned on first initialisation.
 */
package com.talrero.is.osgi.is.launcher;

import com.wm.app.b2b.server.Server;

import java.io.File;
import java.util.HashMap;
import java.util.Map;
import java.util.ServiceLoader;

import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.Constants;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * The OSGi framework that hosts the server's services (an embedded framework found through
 * FrameworkFactory), started on first use with its bundle cache in config/work/osgi.
 */
public class ISLauncher {

    private static Framework framework;

    private ISLauncher() {
    }

    public static synchronized BundleContext getContext() {
        if (framework == null) {
            Map<String, String> cfg = new HashMap<>();
            // Without server resources the bundle cache goes to "osgi-cache" in the JVM temp
            // directory instead.
            File cache = Server.getResources() != null ? new File(Server.getResources().getWorkDir(), "osgi")
                    : new File(System.getProperty("java.io.tmpdir"), "osgi-cache");
            cfg.put(Constants.FRAMEWORK_STORAGE, cache.getAbsolutePath());
            cfg.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
            // next() throws NoSuchElementException when no FrameworkFactory is on the class path.
            Framework f = ServiceLoader.load(FrameworkFactory.class).iterator().next().newFramework(cfg);
            try {
                f.start();
            } catch (BundleException e) {
                throw new IllegalStateException("OSGi framework could not start: " + e.getMessage(), e);
            }
            // Assigned only after a successful start, so a failed start leaves framework null and
            // the next call tries again.
            framework = f;
        }
        return framework.getBundleContext();
    }
}
