/*
 * Checked exception for a failed synchronization, built from a message or from the exception that
 * caused it.
 */
package com.wm.app.b2b.broker.sync;

/**
 * A document type could not be synchronized with the messaging provider.
 */
public class SyncException extends Exception {

    private static final long serialVersionUID = 1L;

    public SyncException(String message) {
        super(message);
    }

    public SyncException(Throwable cause) {
        super(cause);
    }
}
