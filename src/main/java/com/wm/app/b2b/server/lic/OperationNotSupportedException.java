/*
 * Thrown by a component asked for expiry information it does not carry, such as any feature-flag
 * component.
 */
package com.wm.app.b2b.server.lic;

/**
 * The component has no such information (e.g. no expiry date).
 */
public class OperationNotSupportedException extends Exception {

    private static final long serialVersionUID = 1L;

    public OperationNotSupportedException() {
        super();
    }
}
