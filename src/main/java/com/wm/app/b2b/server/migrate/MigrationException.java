/*
 * Signals a failed migration step, with a message or with the exception that caused it.
 */
package com.wm.app.b2b.server.migrate;

/**
 * A migration step failed.
 */
public class MigrationException extends Exception {

    private static final long serialVersionUID = 1L;

    public MigrationException(String message) {
        super(message);
    }

    public MigrationException(Throwable cause) {
        super(cause);
    }
}
