/*
 * Error type that services throw to report failure. It is built from a plain message, a cause, or
 * a resource-bundle key with a source id and either a parameter or substitution values. It also
 * carries an optional HTTP status code that stays 0 unless set.
 */
package com.wm.app.b2b.server;

import com.wm.util.ServerException;

/**
 * Thrown by services when they fail; its message reaches the caller as the service error.
 */
public class ServiceException extends ServerException {

    private static final long serialVersionUID = 1L;

    /** HTTP status the failure maps to (e.g. 400 for invalid input); 0 when none. */
    private int statusCode;

    public ServiceException() {
        super();
    }

    public ServiceException(String msg) {
        super(msg);
    }

    public ServiceException(Throwable t) {
        super(t);
    }

    public ServiceException(Class bundleClass, String bundleKey) {
        // This form passes null as the source id to ServerException.
        super(bundleClass, bundleKey, null);
    }

    public ServiceException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public ServiceException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public ServiceException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        super(bundleClass, bundleKey, sourceId, subs);
    }

    public ServiceException(Class bundleClass, String bundleKey, String sourceId, Throwable t, Object[] subs) {
        super(bundleClass, bundleKey, sourceId, t, subs);
    }

    /**
     * Returns 0 unless setStatusCode has run, since no constructor sets it.
     */
    public int getStatusCode() {
        return statusCode;
    }

    /**
     * There is no range check, so any int is stored, including values that are not HTTP statuses.
     */
    public void setStatusCode(int statusCode) {
        this.statusCode = statusCode;
    }
}
