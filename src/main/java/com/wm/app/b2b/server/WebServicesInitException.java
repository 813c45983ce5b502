/*
 * A checked exception for a failed web services start, carrying either a message or the cause.
 */
package com.wm.app.b2b.server;

/**
 * The web services stack could not be started.
 */
public class WebServicesInitException extends Exception {
	private static final long serialVersionUID = 1L;

	public WebServicesInitException(String msg) {
		super(msg);
	}

	public WebServicesInitException(Throwable t) {
		super(t);
	}
}
