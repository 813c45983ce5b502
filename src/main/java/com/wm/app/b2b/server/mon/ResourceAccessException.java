/*
 * Failure for a managed resource that cannot be reached, still caught as ISMException.
 */
package com.wm.app.b2b.server.mon;

/**
 * A managed resource could not be reached.
 */
public class ResourceAccessException extends ISMException {

    private static final long serialVersionUID = 1L;

    public ResourceAccessException(String msg) {
        super(msg);
    }
}
