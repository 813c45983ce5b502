/*
 * Checked exception that deployer operations throw, carrying either a message or a wrapped cause.
 */
package com.wm.app.b2b.server.deployer;

/**
 * A failure while describing, exporting or deploying assets.
 */
public class DeployerException extends Exception {

	private static final long serialVersionUID = 1L;

	public DeployerException(String message) {
		super(message);
	}

	public DeployerException(Throwable cause) {
		super(cause);
	}
}
