/*
 * Signals a missing resource as an AccessException; every constructor only forwards its arguments,
 * either a plain message or a message bundle class, key and source id with optional substitutions.
 */
package com.wm.app.b2b.server;

/**
 * Thrown when a requested resource does not exist (HTTP 404).
 */
public class NotFoundException extends AccessException {

    private static final long serialVersionUID = 1L;

    public NotFoundException() {
        super();
    }

    public NotFoundException(String msg) {
        super(msg);
    }

    public NotFoundException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public NotFoundException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    /**
     * The array form passes several substitution values where the form above passes a single
     * parameter.
     */
    public NotFoundException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        super(bundleClass, bundleKey, sourceId, subs);
    }
}
