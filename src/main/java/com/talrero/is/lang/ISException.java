/*
 * Builds localized server exceptions whose key is the message's full id text, such as
 * "ISS.0138.0050", looked up in the given bundle class.
 */
package com.talrero.is.lang;

import com.talrero.is.log.Message;
import com.wm.util.LocalizedException;

/**
 * An exception whose message is a Message of an ExceptionBundle, with its arguments.
 */
public class ISException extends LocalizedException {

    private static final long serialVersionUID = 1L;

    public ISException(Throwable cause) {
        super(cause);
    }

    public ISException(Class bundleClass, Message msg, Object... params) {
        // The id's toString pads major and minor to four digits, so the key matches the ids
        // MessageList puts into bundle contents.
        super(bundleClass, msg.getID().toString(), null, params);
    }

    public ISException(Class bundleClass, Message msg) {
        super(bundleClass, msg.getID().toString(), null);
    }
}
