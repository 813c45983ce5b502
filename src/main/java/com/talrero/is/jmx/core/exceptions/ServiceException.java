/*
 * Checked exception of the service API, with four ways to set its message.
 */
package com.talrero.is.jmx.core.exceptions;

import java.util.Locale;
import java.util.ResourceBundle;

/**
 * A failure of the in-process service API: its message is given, taken from a message bundle by
 * key, or that of its cause.
 */
public class ServiceException extends Exception {
    private static final long serialVersionUID = 1L;

    public ServiceException() {
    }

    public ServiceException(Throwable cause) {
        super(cause);
    }

    public ServiceException(String localizedMessage) {
        super(localizedMessage);
    }

    @SuppressWarnings("rawtypes")
    public ServiceException(Class bundleClass, String bundleKey, String locale) {
        // The bundle is found by bundleClass's fully qualified name. locale is a BCP 47 tag such
        // as de-DE, and null means the default locale. A missing bundle or key throws
        // MissingResourceException out of this constructor.
        super(ResourceBundle.getBundle(bundleClass.getName(),
                locale == null ? Locale.getDefault() : Locale.forLanguageTag(locale)).getString(bundleKey));
    }
}
