/*
 * Looks the bundle up again on each call, so the lookup goes through ResourceBundle's cache and
 * uses the default locale of that moment.
 */
package com.wm.util.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads the messages of one resource bundle, by key, formatted with arguments.
 */
public class ResourceFormatter {

    private final String bundleName;

    public ResourceFormatter(String bundleName) {
        this.bundleName = bundleName;
    }

    /** The message of the key; the key itself when the bundle does not hold it. */
    public String getString(String key) {
        try {
            return ResourceBundle.getBundle(bundleName).getString(key);
        } catch (MissingResourceException | NullPointerException e) {
            return key;
        }
    }

    public String getString(String key, Object... args) {
        // The found message, or the key itself when missing, is the MessageFormat pattern, so its
        // apostrophes quote.
        return MessageFormat.format(getString(key), args);
    }
}
