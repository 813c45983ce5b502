/*
 * Checked exception that carries only a message and adds no fields beyond a fixed serial version.
 */
package com.wm.app.b2b.client;

/**
 * A request that names nothing the server serves, such as a path no API operation matches.
 */
public class InvalidRequestException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidRequestException(String message) {
        super(message);
    }
}
