/*
 * AccessException for rejected credentials, built from either a plain message or resource-bundle
 * lookup arguments.
 */
package com.talrero.is.jmx.core.exceptions;

public class InvalidCredentialsException extends AccessException {
    public InvalidCredentialsException(String msg) {
        super(msg);
    }

    @SuppressWarnings("rawtypes")
    public InvalidCredentialsException(Class bundleClass, String bundleKey, String locale) {
        super(bundleClass, bundleKey, locale);
    }
}
