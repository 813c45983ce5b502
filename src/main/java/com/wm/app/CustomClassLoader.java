/*
 * A URLClassLoader whose jar list can grow at run time; Application starts it with no URLs, and it
 * asks its parent first.
 */
package com.wm.app;

import java.net.URL;
import java.net.URLClassLoader;

/**
 * The application class loader a launcher may start the server in; jars can
 * be added to it while the server runs (packages' static jars).
 */
public class CustomClassLoader extends URLClassLoader {

    public CustomClassLoader(URL[] urls, ClassLoader parent) {
        super(urls, parent);
    }

    /**
     * Widened from protected to public so code outside the loader can add jars.
     */
    @Override
    public void addURL(URL url) {
        super.addURL(url);
    }
}
