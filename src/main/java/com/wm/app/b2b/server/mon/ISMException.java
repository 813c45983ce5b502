/*
 * Checked failure of a monitoring query. The wrapping constructor reuses the cause's message, so
 * it needs a non-null cause.
 */
package com.wm.app.b2b.server.mon;

/**
 * A monitoring query of the server failed.
 */
public class ISMException extends Exception {

    private static final long serialVersionUID = 1L;

    public ISMException(String msg) {
        super(msg);
    }

    public ISMException(Throwable cause) {
        super(cause.getMessage(), cause);
    }
}
