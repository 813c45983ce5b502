/*
 * A ServiceException for a request naming an unknown service. Each constructor only forwards its
 * arguments to the matching ServiceException constructor: either a plain message, or a bundle
 * class and key with a source id and optional substitution values.
 */
package com.wm.app.b2b.server;

/**
 * Thrown when a service named in a request does not exist.
 */
public class UnknownServiceException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public UnknownServiceException() {
        super();
    }

    public UnknownServiceException(String msg) {
        super(msg);
    }

    public UnknownServiceException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public UnknownServiceException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public UnknownServiceException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        super(bundleClass, bundleKey, sourceId, subs);
    }
}
