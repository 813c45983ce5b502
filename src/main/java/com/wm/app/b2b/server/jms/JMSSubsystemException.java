/*
 * A ServiceException for JMS subsystem failures, made from a plain message, from a key of the
 * JMSBundle messages with its substitutions, or from a cause.
 */
package com.wm.app.b2b.server.jms;

import com.wm.app.b2b.server.ServiceException;

/**
 * A failure of the JMS subsystem: a connection alias, trigger or session that cannot be used.
 */
public class JMSSubsystemException extends ServiceException {
    private static final long serialVersionUID = 1L;

    public JMSSubsystemException(String msg) {
        super(msg);
    }

    /** A message of the JMS messages by its key, with its substitutions. */
    public JMSSubsystemException(String key, Object... subs) {
        super(com.wm.app.b2b.server.jms.resources.JMSBundle.class, key, null, subs);
    }

    public JMSSubsystemException(Throwable t) {
        super(t);
    }
}
