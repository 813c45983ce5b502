/*
 * Process-wide singleton holding one IHotDeployment in a volatile field, so a manager set at start
 * is visible to deployers on any thread. A later set replaces it.
 */
package com.talrero.is.client;

/**
 * Hands deployers the server's hot deployment manager, once the server has
 * registered it at start.
 */
public class HotDeploymentProxy {
	private static final HotDeploymentProxy instance = new HotDeploymentProxy();

	private volatile IHotDeployment manager;

	public static HotDeploymentProxy getInstance() {
		return instance;
	}

	public void setHotDeploymentManager(IHotDeployment manager) {
		this.manager = manager;
	}

	/** The server's manager, or null before the server has started. */
	public IHotDeployment getHotDeploymentManager() {
		return manager;
	}
}
