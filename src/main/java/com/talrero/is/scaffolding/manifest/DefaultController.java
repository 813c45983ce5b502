package com.talrero.is.scaffolding.manifest;

import com.talrero.is.scaffolding.AgentFileSystem;

/**
 * Main entry point to create and deploy packages based on a scaffolding and an agent manifest file definition.
 */  
public interface DefaultController extends OperationDefault {
	
	/**
	 * Returns an admin controller that can be used to generate manifests for packages.
	 */
	static DefaultControllerAdmin adminController() {
		// Each call builds a new admin controller over the default agent file system.
		return new DefaultControllerAdmin(AgentFileSystem.defaultAgentFilesystem());
	}

}
