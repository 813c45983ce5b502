/*
 * Signals an access refusal that lasts until the user has changed the password.
 */
package com.wm.app.b2b.server;

/**
 * The user must change the password before anything else; the browser is sent to the
 * administration page to do so.
 */
public class ChangeOnLoginException extends AccessException {

	private static final long serialVersionUID = 1L;

	public ChangeOnLoginException() {
		super();
	}
}
