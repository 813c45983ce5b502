/*
 * Sets validation failures apart from other server errors as their own ServerException subtype;
 * each constructor hands its arguments to the ServerException constructor of the same shape, so
 * message building and the starting severity of 3 are the same.
 */
package com.wm.util;

/**
 * Thrown when a value fails validation (settings, parameters, criteria).
 */
public class ValidationException extends ServerException {

    private static final long serialVersionUID = 1L;

    public ValidationException() {
        super();
    }

    public ValidationException(String msg) {
        super(msg);
    }

    public ValidationException(Throwable t) {
        super(t);
    }

    public ValidationException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public ValidationException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public ValidationException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        super(bundleClass, bundleKey, sourceId, subs);
    }
}
