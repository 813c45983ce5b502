package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * The messaging subsystem could not be reached or used.
 */
public class CommException extends Exception {
    private static final long serialVersionUID = 1L;

    public CommException(String msg) {
        super(msg);
    }

    public CommException(Throwable t) {
        super(t);
    }
}
