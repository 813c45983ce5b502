/*
 * Static helper that pairs a new component with an implementation of the given type.
 */
package com.wm.app.b2b.server.deployer.config;

/**
 * Makes the component of an asset: its name and the implementation type of its deployer.
 */
public final class ComponentConfigFactory {
	private ComponentConfigFactory() {
	}

	public static ComponentConfig createComponentConfig(String name, String implementationType) {
		ComponentConfig c = new ComponentConfig(name);
		// Every component made here has a non-null implementation, so getImplementationType
		// returns the type passed in.
		c.setImplementation(new ImplementationConfig(implementationType));
		return c;
	}
}
