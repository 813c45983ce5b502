package com.wm.app.b2b.server;

/**
 * A connection from an address that the port's IP access rules refuse.
 */
public class IPAccessException extends AccessException {

	private static final long serialVersionUID = 1L;

	public IPAccessException() {
		super();
	}
}
