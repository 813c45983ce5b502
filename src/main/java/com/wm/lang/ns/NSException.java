/*
 * Exception for failed namespace operations; each constructor hands either a plain message, or a
 * bundle class, bundle key and source id with no, one or several substitution values, straight to
 * ServerException.
 */
package com.wm.lang.ns;

import com.wm.util.ServerException;

/**
 * A namespace operation failed: a name not well formed, a node not found or not accepted.
 */
public class NSException extends ServerException {

    private static final long serialVersionUID = 1L;

    public NSException(String msg) {
        super(msg);
    }

    public NSException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public NSException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }

    public NSException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        super(bundleClass, bundleKey, sourceId, subs);
    }
}
