/*
 * A server exception that can carry a status code besides the message, cause or bundle forms that
 * ServerException takes.
 */
package com.wm.app.b2b.server;

import com.wm.util.ServerException;

public class TotpException extends ServerException{
	
	private static final long serialVersionUID = 1L;
	/**
	 * Only the constructor with a leading status code sets this, so getStatusCode returns null for
	 * exceptions built any other way.
	 */
	private String statusCode;

	public TotpException() {
	}

	public TotpException(Throwable t) {
		super(t);
	}

	public TotpException(String msg) {
		super(msg);
	}

	public TotpException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}

	public TotpException(Class bundleClass, String bundleKey, String sourceId) {
		super(bundleClass, bundleKey, sourceId);
	}


	public TotpException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
		super(bundleClass, bundleKey, sourceId, subs);
	}

	/**
	 * The status code goes to the superclass and is also kept here.
	 */
	public TotpException(String statusCode, Class bundleClass, String bundleKey, String sourceId, Object... subs) {
		super(statusCode, bundleClass, bundleKey, sourceId, subs);
		this.statusCode = statusCode;
	}

	public String getStatusCode() {
		return statusCode;
	}
}
