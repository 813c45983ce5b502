/*
 * The message comes from a resource bundle key; the source id is passed through unchanged to
 * ServiceException.
 */
package com.wm.app.b2b.server.indoubtresolver.exceptions;

/**
 * The in-doubt resolver got no connection to the database of its message history.
 */
public class ConnectionException extends InDoubtException {
    private static final long serialVersionUID = 1L;

    public ConnectionException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }
}
