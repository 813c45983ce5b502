/*
 * Checked base exception for monitor store failures, carrying a message and optionally the cause.
 */
package com.talrero.is.monitor.api;

/**
 * A failure of the monitor store.
 */
public class MonitorException extends Exception {
    private static final long serialVersionUID = 1L;

    public MonitorException(String message) {
        super(message);
    }

    public MonitorException(String message, Throwable cause) {
        super(message, cause);
    }
}
