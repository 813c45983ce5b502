package com.wm.app;

/**
 * The application the server runs in: the class loader that loaded it.
 */
public class Application {

    /** The loader of the server's own classes. */
    public static ClassLoader getApplicationClassLoader() {
        return Application.class.getClassLoader();
    }
}
