/*
 * Access exception for an expired password, built only from a message bundle class, key and source
 * id.
 */
package com.wm.app.b2b.server;

/**
 * The user's password has expired.
 */
public class PasswordExpiredException extends AccessException {

	private static final long serialVersionUID = 1L;

	public PasswordExpiredException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}
}
