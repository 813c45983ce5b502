/*
 * The failure API.insertData throws when a record arrives before the store is started.
 */
package com.talrero.is.monitor.api;

/**
 * A record could not be written to the monitor store.
 */
public class StorageException extends MonitorException {
    private static final long serialVersionUID = 1L;

    public StorageException(String message) {
        super(message);
    }
}
