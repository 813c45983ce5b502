/*
 * Signals a login refused because the account is locked. It takes the same bundle, key, source id
 * and user arguments as its access-exception parent.
 */
package com.wm.app.b2b.server.accountlocking;

import com.wm.app.b2b.server.AccessException;

/**
 * A login refused because the account is locked after too many failed logins.
 */
public class AccountLockedException extends AccessException {

	private static final long serialVersionUID = 1L;

	public AccountLockedException(Class bundleClass, String bundleKey, String sourceId, String user) {
		super(bundleClass, bundleKey, sourceId, user);
	}
}
