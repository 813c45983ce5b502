package com.wm.app.b2b.server.mon;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Helpers of the monitoring code.
 */
public class Util {

    /** The text of a key in a resource bundle named by its class; the key itself when missing. */
    public static String getStringFromBundle(String bundleName, String key) {
        try {
            return ResourceBundle.getBundle(bundleName).getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
