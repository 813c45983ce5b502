package com.wm.app.b2b.server.deployer.utils;

import com.wm.app.b2b.server.Server;

import java.io.File;

/**
 * Helpers of the deployer.
 */
public final class DeployerUtils {

	private DeployerUtils() {
	}

	/** The deployer's work folder (made when missing). */
	public static File getWorkDir() {
		return getWorkDir(Server.getPkgDeployerDir());
	}

	/** The work folder under the given folder (made when missing). */
	public static File getWorkDir(File base) {
		File dir = new File(base, "work");
		dir.mkdirs();
		return dir;
	}
}
