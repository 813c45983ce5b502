package com.wm.app.b2b.server;

import com.wm.util.ServerException;

/**
 * Wraps a throwable that is not a server exception, raised by a service while
 * it runs, so it can pass through the invoke chain.
 */
public class InvokeException extends ServerException {

    private static final long serialVersionUID = 1L;

    private final Throwable wrapped;

    public InvokeException(Throwable t) {
        super(t);
        wrapped = t;
    }

    /** The throwable the service raised. */
    public Throwable getWrappedException() {
        return wrapped;
    }
}
