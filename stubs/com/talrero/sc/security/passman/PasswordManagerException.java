// Stand-in for the maker's password manager: its (unchecked) exception, with a message from a resource bundle.
package com.talrero.sc.security.passman;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

public class PasswordManagerException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public PasswordManagerException(String msg) {
        super(msg);
    }

    public PasswordManagerException(String msg, Throwable cause) {
        super(msg, cause);
    }

    /** The message of key in the bundle, formatted with subs. */
    public PasswordManagerException(String key, String bundleName, Object[] subs, ClassLoader loader) {
        super(format(key, bundleName, subs, loader));
    }

    private static String format(String key, String bundleName, Object[] subs, ClassLoader loader) {
        try {
            ResourceBundle rb = ResourceBundle.getBundle(bundleName, Locale.getDefault(),
                    loader != null ? loader : PasswordManagerException.class.getClassLoader());
            return MessageFormat.format(rb.getString(key), subs == null ? new Object[0] : subs);
        } catch (RuntimeException e) {
            StringBuilder sb = new StringBuilder(bundleName + ":" + key);
            if (subs != null) {
                for (Object s : subs) {
                    sb.append(' ').append(s);
                }
            }
            return sb.toString();
        }
    }
}
