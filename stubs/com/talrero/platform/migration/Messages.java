// Stand-in for the maker's platform-migration library: the texts of its messages.
package com.talrero.platform.migration;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

public class Messages {

    private static final ResourceBundle BUNDLE =
            ResourceBundle.getBundle("com.wm.app.b2b.server.migrate.resources.MigrationMsgBundle");

    /**
     * The text of the message id, or the id itself when there is none.
     */
    public static String getString(String key) {
        try {
            return BUNDLE.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
