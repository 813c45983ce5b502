/*
 * Callback contract fired around each package load and unload, named by package; every method may
 * throw any Exception.
 */
package com.wm.app.b2b.server;

/**
 * Told by the package manager before and after each package is loaded or unloaded.
 */
public interface PackageListener {

    void preload(String pkgName) throws Exception;

    void postload(String pkgName) throws Exception;

    void preunload(String pkgName) throws Exception;

    void postunload(String pkgName) throws Exception;
}
