/*
 * A ServiceException that carries only its message, with a fixed serialVersionUID for
 * serialization.
 */
package com.wm.app.b2b.server;

/**
 * A password change refused; its message is sent to the client with status 400.
 */
public class ResetPasswordException extends ServiceException {

	private static final long serialVersionUID = 1L;

	public ResetPasswordException(String msg) {
		super(msg);
	}
}
