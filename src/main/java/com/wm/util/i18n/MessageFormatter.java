/*
 * Turns bundle patterns into text. The instance method finds a pattern for a facility and key by
 * trying several key forms, and the static format fills that pattern in through MessageFormat
 * after adjusting numbers and apostrophes. When the pattern cannot be parsed, placeholders are
 * replaced as plain text; when no pattern is found, a fallback line lists the facility, key and
 * substitutions.
 */
package com.wm.util.i18n;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import com.wm.util.B2BListResourceBundle;

/**
 * Formats message patterns of the server's bundles. Patterns use MessageFormat placeholders
 * ({0}, {1}, ...); a null substitution prints as "null", a missing one leaves its placeholder.
 */
public class MessageFormatter {

    protected final ResourceBundle bundle;

    public MessageFormatter(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /** Formats a pattern that takes no arguments, so quoting rules apply as with arguments. */
    public static String format(String pattern) {
        return format(pattern, new Object[0]);
    }

    public static String format(String pattern, Object[] args) {
        if (pattern == null) {
            return null;
        }
        if (args == null) {
            args = new Object[0];
        }
        // Works on a copy so that the caller's array is left as given.
        Object[] a = args.clone();
        // A placeholder with a format type, such as {0,number}, keeps the Number so that its
        // formatting still applies.
        for (int i = 0; i < a.length; i++) {
            // a plain {n} shows a number as it is (port 5555, not 5,555)
            if (a[i] instanceof Number && pattern.indexOf("{" + i + ",") < 0) {
                a[i] = String.valueOf(a[i]);
            }
        }
        try {
            return new MessageFormat(quoteApostrophes(pattern)).format(a);
        } catch (IllegalArgumentException iae) {
            // Not a valid pattern (e.g. stray braces): substitute literally.
            String s = pattern;
            for (int i = 0; i < args.length; i++) {
                // Uses the original arguments, and each {i} is replaced wherever it appears: with
                // args {"a"}, the unbalanced "{0} {" becomes "a {".
                s = s.replace("{" + i + "}", String.valueOf(args[i]));
            }
            return s;
        }
    }

    /** An apostrophe inside a word ("trigger's") is text, not a MessageFormat quote. */
    private static String quoteApostrophes(String pattern) {
        if (pattern.indexOf('\'') < 0) {
            return pattern;
        }
        StringBuilder sb = new StringBuilder(pattern.length() + 8);
        int n = pattern.length();
        for (int i = 0; i < n; i++) {
            char c = pattern.charAt(i);
            sb.append(c);
            // Only an apostrophe with a letter on both sides is doubled: "trigger's {0}" becomes
            // "trigger''s {0}", which MessageFormat prints as trigger's. A leading or trailing
            // one, as in "'{0}'", still quotes.
            if (c == '\'' && i > 0 && i < n - 1 && Character.isLetter(pattern.charAt(i - 1))
                    && Character.isLetter(pattern.charAt(i + 1))) {
                sb.append('\'');
            }
        }
        return sb.toString();
    }

    /**
     * Looks up the message of facility and key in this formatter's bundle (by "key",
     * "facility.key" or its full message id) and formats it with the substitutions.
     */
    public String format(int facility, int key, Object[] subs) {
        String pattern = null;
        if (bundle != null) {
            // Keys are tried in this order. The third slot stays null, and is skipped, unless the
            // bundle can supply a message id.
            String[] keys = { String.valueOf(key), facility + "." + key, null };
            if (bundle instanceof B2BListResourceBundle) {
                keys[2] = ((B2BListResourceBundle) bundle).getMessageId(String.valueOf(key));
            }
            for (String k : keys) {
                if (k == null) {
                    continue;
                }
                try {
                    // The first key the bundle holds wins; a missing key raises
                    // MissingResourceException, which moves on to the next key.
                    pattern = bundle.getString(k);
                    break;
                } catch (MissingResourceException mre) {
                }
            }
        }
        if (pattern == null) {
            // With no pattern, facility 195, key 8502 and subs {"port"} give "Message 195.8502
            // port".
            StringBuilder sb = new StringBuilder("Message ").append(facility).append('.').append(key);
            if (subs != null) {
                for (Object o : subs) {
                    sb.append(' ').append(o);
                }
            }
            return sb.toString();
        }
        return format(pattern, subs);
    }
}
