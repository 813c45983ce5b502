/*
 * Base for access failures, with constructors that pass a cause, a plain message or
 * resource-bundle lookup arguments straight to ServiceException.
 */
package com.talrero.is.jmx.core.exceptions;

public class AccessException extends ServiceException {
    public AccessException() {
    }

    public AccessException(Throwable cause) {
        super(cause);
    }

    @SuppressWarnings("rawtypes")
    public AccessException(Class bundleClass, String bundleKey, String locale) {
        super(bundleClass, bundleKey, locale);
    }

    public AccessException(String localizedMessage) {
        super(localizedMessage);
    }
}
