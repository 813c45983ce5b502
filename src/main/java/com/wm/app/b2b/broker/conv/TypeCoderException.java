/*
 * Checked exception thrown by the conversion code, carrying either a message or the Broker or
 * namespace failure underneath.
 */
package com.wm.app.b2b.broker.conv;

/**
 * A document type and a provider event type could not be converted into each other.
 */
public class TypeCoderException extends Exception {

    private static final long serialVersionUID = 1L;

    public TypeCoderException(String message) {
        super(message);
    }

    public TypeCoderException(Throwable cause) {
        super(cause);
    }
}
