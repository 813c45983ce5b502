/*
 * Access exception for a service request refused by the port's access list, built from a bundle
 * class, key, source id and one parameter.
 */
package com.wm.app.b2b.server;

/**
 * A request for a service that its port does not serve (the port's access list).
 */
public class PortAccessException extends AccessException {

	private static final long serialVersionUID = 1L;

	public PortAccessException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
		super(bundleClass, bundleKey, sourceId, parameter);
	}
}
