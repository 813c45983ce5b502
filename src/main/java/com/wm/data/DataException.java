/*
 * Checked exception for IData store failures, with an optional cause kept for the underlying
 * error.
 */
package com.wm.data;

/**
 * Thrown when an IData store cannot be created or reached.
 */
public class DataException extends Exception {

    private static final long serialVersionUID = 1L;

    public DataException(String message) {
        super(message);
    }

    public DataException(String message, Throwable cause) {
        super(message, cause);
    }
}
