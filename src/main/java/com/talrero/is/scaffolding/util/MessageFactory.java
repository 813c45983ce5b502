package com.talrero.is.scaffolding.util;

import com.wm.util.JournalLogger;
import com.wm.util.i18n.MessageFormatter;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up and formats messages from the scaffolding message bundle.
 */
public final class MessageFactory {
    private MessageFactory() {
    }

    /**
     * Returns a formatted message using the appropriate message bundle. E.g.
     * "Message one: {3}".
     *
     * @param key  The message key as defined in the message bundle.
     * @param args Message parameters
     * @return The formatted message, or the key itself if no message is defined for it
     */

    public static String formatMessage(int key, Object... args) {
        String msg = getMessage(key);

        // A null args array returns the raw pattern unformatted. MessageFormat quoting and braces
        // are then left as they are.
        if (args == null) {
            return msg;
        }

        // format the string using MessageFormat.
        MessageFormat format = new MessageFormat(msg);
        StringBuffer formattedMsg = new StringBuffer();
        format.format(args, formattedMsg, null);
        return formattedMsg.toString();
    }

    /**
     * The no-args overload goes through MessageFormatter instead of MessageFormat.
     */
    public static String formatMessage(int key) {
        return MessageFormatter.format(getMessage(key));
    }

    private static String getMessage(int key) {
        String msg;

        try {
            String bundleName = "com.talrero.is.scaffolding.resources.ManifestProcessingMsgBundle";
            // Bundle keys carry the "178." prefix, so key 5 reads "178.5".
            msg = ResourceBundle.getBundle(bundleName, Locale.getDefault()).getString("178." + String.valueOf(key));

        } catch (MissingResourceException mre) {
            // A missing bundle or key falls back to the number itself as text and logs a warning.
            msg = String.valueOf(key);
            JournalLogger.logWarning(43, 178, key, mre);
        }
        return msg;
    }


}
