/*
 * Base of the in-doubt resolver's exceptions; every constructor hands its arguments straight to
 * ServiceException.
 */
package com.wm.app.b2b.server.indoubtresolver.exceptions;

import com.wm.app.b2b.server.ServiceException;

/**
 * A failure of the in-doubt resolver: its message history could not be read or written.
 */
public class InDoubtException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public InDoubtException(String msg) {
        super(msg);
    }

    public InDoubtException(Throwable t) {
        super(t);
    }

    /**
     * The text is taken from bundleClass under bundleKey; the four-argument form also passes one
     * parameter into the text.
     */
    public InDoubtException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    public InDoubtException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        super(bundleClass, bundleKey, sourceId, parameter);
    }
}
