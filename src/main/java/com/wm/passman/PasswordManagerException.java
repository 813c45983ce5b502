/*
 * Carries store failures in one of three forms: plain text, a wrapped exception, or a bundle
 * message. For a bundle message, key() derives the bundle key from the id, and the arguments
 * always begin with the id itself at {0}.
 */
package com.wm.passman;

import com.wm.util.LocalizedException;

/**
 * Failure of the outbound password store. Its message is either plain text, a message of a
 * bundle ("14.28", or with the component in front, "ISS.14.28") or that of the failure it wraps.
 */
public class PasswordManagerException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public PasswordManagerException(Exception e) {
        super(e);
    }

    public PasswordManagerException(String msg, Exception cause) {
        super(msg);
        initCause(cause);
    }

    public PasswordManagerException(String msgId, String bundleName) {
        this(msgId, bundleName, (String[]) null);
    }

    /** A message of the bundle; where it came from is its argument {1}. */
    public PasswordManagerException(String msgId, String bundleName, String source) {
        // The arguments here are exactly {msgId, source}, so a text can show the id at {0} and the
        // source at {1}.
        super(bundleName, key(msgId), new Object[] { msgId, source }, PasswordManagerException.class.getClassLoader());
    }

    /** A message of the bundle whose own arguments start at {2}. */
    public PasswordManagerException(String msgId, String bundleName, String[] subs) {
        super(bundleName, key(msgId), args(msgId, subs), PasswordManagerException.class.getClassLoader());
    }

    private static Object[] args(String msgId, String[] subs) {
        // Slots {0} and {1} are reserved, so subs ["a", "b"] give [msgId, "", "a", "b"] and null
        // subs give just [msgId, ""].
        Object[] a = new Object[2 + (subs == null ? 0 : subs.length)];
        a[0] = msgId;
        a[1] = "";
        for (int i = 2; i < a.length; i++) {
            a[i] = subs[i - 2];
        }
        return a;
    }

    /** The bundle key of a message id: "ISS.14.28" is "14.28". */
    private static String key(String msgId) {
        String[] parts = msgId.split("\\.");
        // Only a three-part id whose first part does not start with a digit loses that part;
        // "14.28" and "1.14.28" stay unchanged.
        return parts.length == 3 && !Character.isDigit(parts[0].charAt(0)) ? parts[1] + "." + parts[2] : msgId;
    }
}
