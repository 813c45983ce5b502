package com.wm.app.b2b.server.dispatcher.exceptions;

import com.wm.app.b2b.server.resources.MessagingBundle;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * A failure of the messaging subsystem: a messaging connection alias or its settings that cannot
 * be used.
 */
public class MessagingSubsystemException extends CommException {
    private static final long serialVersionUID = 1L;

    public MessagingSubsystemException(String msg) {
        super(msg);
    }

    public MessagingSubsystemException(Throwable t) {
        super(t);
    }

    /** A message of the messaging messages by its key, with its substitutions. */
    public MessagingSubsystemException(String key, Object... subs) {
        super(text(key, subs));
    }

    static String text(String key, Object[] subs) {
        try {
            return MessageFormat.format(ResourceBundle.getBundle(MessagingBundle.class.getName()).getString(key), subs);
        } catch (MissingResourceException e) {
            return key;
        }
    }
}
