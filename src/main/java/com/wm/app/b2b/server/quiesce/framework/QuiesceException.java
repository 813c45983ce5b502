/*
 * Wraps the underlying exception in a LocalizedException, so the cause travels with it.
 */
package com.wm.app.b2b.server.quiesce.framework;

import com.wm.util.LocalizedException;

/**
 * Quiesce mode settings that could not be read or saved.
 */
public class QuiesceException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public QuiesceException(Throwable t) {
        super(t);
    }
}
