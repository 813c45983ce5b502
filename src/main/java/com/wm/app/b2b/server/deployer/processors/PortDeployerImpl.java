/*
 * Reads the listener settings file that a package may carry in its config folder.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.wm.app.b2b.server.Resources;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;

/**
 * The ports of a server home, which the HTTP and HTTPS listener deployers export.
 */
public class PortDeployerImpl {
	private PortDeployerImpl() {
	}

	/** The ports a package defines (its config/listeners.cnf), or null when it has none. */
	public static Values getPackageListeners(String pkg, Resources res) throws IOException {
		// Null, not an empty Values, marks a package without listeners.cnf, so callers must check
		// for it. A listeners.cnf that is a folder also counts as missing.
		File f = new File(res.getPackageConfigDir(pkg), "listeners.cnf");
		return f.isFile() ? new XMLCoder().readFromFile(f) : null;
	}
}
