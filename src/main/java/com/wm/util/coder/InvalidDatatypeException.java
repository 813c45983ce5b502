/*
 * An unchecked exception carrying only a message, thrown by the XML coder for cyclic data, unknown
 * references and mismatched array elements.
 */
package com.wm.util.coder;

/**
 * Thrown when data holds a value of a type, or in a form, that a coder cannot read or write.
 * Unchecked, so it passes through the coders' IOException signatures.
 */
public class InvalidDatatypeException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidDatatypeException(String message) {
        super(message);
    }
}
