package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * A failure of the messaging subsystem: a messaging connection alias or its settings that cannot
 * be used.
 */
public class MessagingSubsystemException extends Exception {
    private static final long serialVersionUID = 1L;

    public MessagingSubsystemException(String msg) {
        super(msg);
    }

    public MessagingSubsystemException(Throwable t) {
        super(t);
    }
}
