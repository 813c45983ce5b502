/*
 * An AccessException subtype that passes its bundle class, key, source id and one parameter
 * straight to the parent constructor.
 */
package com.talrero.is.cors;

import com.wm.app.b2b.server.AccessException;

/**
 * A cross-origin request refused: its origin or a header it asks for is not allowed (403).
 */
public class CORSException extends AccessException {

	private static final long serialVersionUID = 1L;

	public CORSException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}
}
