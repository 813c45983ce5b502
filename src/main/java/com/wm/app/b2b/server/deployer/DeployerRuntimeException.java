/*
 * Unchecked deployer failure, built from a message or a wrapped cause, for call paths whose
 * signatures cannot declare checked exceptions.
 */
package com.wm.app.b2b.server.deployer;

/**
 * A deployer failure inside code that cannot throw checked exceptions (a stream or a function).
 */
public class DeployerRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DeployerRuntimeException(Throwable cause) {
		super(cause);
	}

	public DeployerRuntimeException(String message) {
		super(message);
	}
}
