/*
 * The checked exception the handler registry throws when a handler has no name or implementation,
 * or when its init fails.
 */
package com.wm.lang.jaxrpc;

/**
 * A JAX-RPC handler could not be set up or registered.
 */
public class JAXRPCException extends Exception {

    private static final long serialVersionUID = 1L;

    public JAXRPCException(String msg) {
        super(msg);
    }

    public JAXRPCException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
