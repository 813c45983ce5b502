/*
 * Exception raised for CSRF token failures. It passes the resource bundle class, message key and
 * source id unchanged to its AccessException base.
 */
package com.wm.app.b2b.server.csrfguard;

import com.wm.app.b2b.server.AccessException;

/**
 * A request without the session's CSRF token, or with another one (answered with 403).
 */
public class CSRFGuardException extends AccessException {

	private static final long serialVersionUID = 1L;

	public CSRFGuardException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}
}
