/*
 * Concrete edge controller that keeps the base refresh behaviour unchanged and overrides no hooks.
 */
package com.talrero.is.scaffolding.manifest;

import com.talrero.is.scaffolding.AgentFileSystem;

public class EdgeControllerStartUp extends EdgeControllerBase{

	public EdgeControllerStartUp(boolean offline, AgentFileSystem fileSystem) {
		super(offline, fileSystem);
	}
}
