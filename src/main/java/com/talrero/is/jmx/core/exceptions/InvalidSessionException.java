/*
 * AccessException for session failures, built from a plain message or resource-bundle lookup
 * arguments.
 */
package com.talrero.is.jmx.core.exceptions;

public class InvalidSessionException extends AccessException {
    public InvalidSessionException(String msg) {
        super(msg);
    }

    @SuppressWarnings("rawtypes")
    public InvalidSessionException(Class bundleClass, String bundleKey, String locale) {
        super(bundleClass, bundleKey, locale);
    }
}
