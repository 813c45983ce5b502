/*
 * Checked exception with two constructors: a message only, or a message with the underlying cause
 * kept.
 */
package com.talrero.is.client.kerberos;

/**
 * Thrown when a Kerberos login or ticket validation fails.
 */
public class KerberosException extends Exception {

    private static final long serialVersionUID = 1L;

    public KerberosException(String msg) {
        super(msg);
    }

    public KerberosException(String msg, Throwable cause) {
        super(msg, cause);
    }
}
