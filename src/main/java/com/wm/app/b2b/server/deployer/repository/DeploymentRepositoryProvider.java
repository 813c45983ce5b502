/*
 * Chooses where the deployment repository lives and hands out a writer for it.
 */
package com.wm.app.b2b.server.deployer.repository;

import com.wm.app.b2b.server.Server;

import java.io.File;

/**
 * The deployment repository of exports: the folder watt.server.deployer.repository, or
 * "repository" under the server's package deployer folder.
 */
public class DeploymentRepositoryProvider {
	private DeploymentRepositoryProvider() {
	}

	public static DeploymentRepositoryWriter getDeploymentRepositoryWriter() {
		// The system property is read on every call, so a change applies to the next writer. An
		// unset or empty property falls back to the repository folder under the package deployer
		// folder.
		String dir = System.getProperty("watt.server.deployer.repository");
		return new DeploymentRepositoryWriter(dir != null && dir.length() > 0 ? new File(dir)
				: new File(Server.getPkgDeployerDir(), "repository"));
	}
}
