/*
 * Checked exception for audit failures; the coded constructor builds its message from a code, a
 * pattern and arguments.
 */
package com.wm.app.audit;

import java.text.MessageFormat;

/**
 * An audit record could not be written, or the audit configuration is wrong. Coded messages
 * read "[BAA.0000.0051] text", the text filled with the arguments.
 */
public class AuditException extends Exception {

    private static final long serialVersionUID = 1L;

    public AuditException(String message) {
        super(message);
    }

    public AuditException(Throwable cause) {
        super(cause);
    }

    public AuditException(String code, String[] args, String defaultMessage) {
        // With args null the pattern is used as given; otherwise MessageFormat fills it, e.g. code
        // "X", args {"a"} and "Logger {0}" give "[X] Logger a".
        super("[" + code + "] " + (args == null ? defaultMessage : MessageFormat.format(defaultMessage, (Object[]) args)));
    }
}
