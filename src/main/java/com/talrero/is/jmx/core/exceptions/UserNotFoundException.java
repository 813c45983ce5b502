/*
 * AccessException for unknown users, built from a message or resource-bundle lookup arguments.
 */
package com.talrero.is.jmx.core.exceptions;

public class UserNotFoundException extends AccessException {
    public UserNotFoundException(String msg) {
        super(msg);
    }

    public UserNotFoundException(Class bundleClass, String bundleKey, String locale) {
        super(bundleClass, bundleKey, locale);
    }
}
