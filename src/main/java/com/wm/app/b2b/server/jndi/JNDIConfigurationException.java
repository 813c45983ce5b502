/*
 * Reports a JNDI provider alias configuration error whose text is looked up in JNDIBundle under
 * the given key. It takes zero, one or several substitution values, and always passes an empty
 * string as the third argument.
 */
package com.wm.app.b2b.server.jndi;

import com.wm.app.b2b.server.jndi.resources.JNDIBundle;
import com.wm.util.LocalizedException;

/**
 * An error of the JNDI provider alias configuration, its text from JNDIBundle.
 */
public class JNDIConfigurationException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public JNDIConfigurationException(String key) {
        super(JNDIBundle.class, key, "");
    }

    public JNDIConfigurationException(String key, String parameter) {
        super(JNDIBundle.class, key, "", parameter);
    }

    public JNDIConfigurationException(String key, Object[] subs) {
        super(JNDIBundle.class, key, "", subs);
    }
}
