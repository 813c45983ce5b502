/*
 * Callback contract for code that must act around class-loader changes of a package, with a pre
 * and a post method for each kind of change, each taking the package name.
 */
package com.wm.app.b2b.server;

/**
 * Told before and after the server's class loaders for a package are reset,
 * added or deleted. A defunct listener is dropped at the next notification.
 */
public interface ServerClassLoaderListener {
	public boolean isDefunct();

	public void preReset(String pkgName, boolean fromResetClasses);

	public void postReset(String pkgName, boolean fromResetClasses);

	/**
	 * These one-argument forms exist alongside the flagged ones, so an implementation must provide
	 * both.
	 */
	public void preReset(String pkgName);

	public void postReset(String pkgName);

	public void preAddPackage(String pkgName);

	public void postAddPackage(String pkgName);

	public void preDeletePackage(String pkgName);

	public void postDeletePackage(String pkgName);
}
