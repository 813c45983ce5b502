package com.wm.app.b2b.server.dispatcher.exceptions;

/**
 * The messaging provider cannot be reached for now; trying again later may work.
 */
public class ResourceUnavailableException extends MessagingSubsystemException {
    private static final long serialVersionUID = 1L;

    public ResourceUnavailableException(String key, Object... subs) {
        super(key, subs);
    }
}
