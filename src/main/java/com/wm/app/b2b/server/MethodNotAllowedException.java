/*
 * Subtype of AccessException for a refused HTTP method; each constructor passes its message or
 * bundle arguments unchanged to AccessException.
 */
package com.wm.app.b2b.server;

/**
 * Thrown when a request uses an HTTP method the resource does not allow (HTTP 405).
 */
public class MethodNotAllowedException extends AccessException {

    private static final long serialVersionUID = 1L;

    public MethodNotAllowedException() {
        super();
    }

    public MethodNotAllowedException(String msg) {
        super(msg);
    }

    public MethodNotAllowedException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public MethodNotAllowedException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public MethodNotAllowedException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        super(bundleClass, bundleKey, sourceId, subs);
    }
}
