package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * A document could not be encoded for, or decoded from, the messaging provider.
 */
public class MessagingCoderException extends MessagingSubsystemException {
    private static final long serialVersionUID = 1L;

    public MessagingCoderException(String key, Object... subs) {
        super(key, subs);
    }
}
