/*
 * A mutable holder of one node factory class name, null until the constructor or the setter
 * supplies one.
 */
package com.wm.app.b2b.server.ns;

/**
 * An entry of a package's nsplugins.cnf naming the class of a node factory.
 */
public class NSPlugin {
	private String factoryClass;

	public NSPlugin() {
	}

	public NSPlugin(String factoryClass) {
		this.factoryClass = factoryClass;
	}

	public String getFactoryClass() {
		return factoryClass;
	}

	public void setFactoryClass(String factoryClass) {
		this.factoryClass = factoryClass;
	}
}
