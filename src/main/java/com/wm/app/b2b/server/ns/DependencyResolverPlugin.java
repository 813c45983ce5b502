/*
 * A mutable holder of one resolver class name. It stays null until the constructor that takes the
 * name or the setter supplies one.
 */
package com.wm.app.b2b.server.ns;

/**
 * An entry of a package's nsplugins.cnf naming the class of a dependency
 * resolver.
 */
public class DependencyResolverPlugin {
	private String resolverClass;

	public DependencyResolverPlugin() {
	}

	public DependencyResolverPlugin(String resolverClass) {
		this.resolverClass = resolverClass;
	}

	public String getResolverClass() {
		return resolverClass;
	}

	public void setResolverClass(String resolverClass) {
		this.resolverClass = resolverClass;
	}
}
