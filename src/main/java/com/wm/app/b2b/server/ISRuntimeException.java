package com.wm.app.b2b.server;

import com.wm.util.LocalizedRuntimeException;

/**
 * Unchecked server error named by a message key of a bundle.
 */
public class ISRuntimeException extends LocalizedRuntimeException {

    private static final long serialVersionUID = 1L;

    private boolean critical;

    public ISRuntimeException() {
        super();
    }

    public ISRuntimeException(String msg) {
        super(msg);
    }

    public ISRuntimeException(Throwable t) {
        super(t);
    }

    public ISRuntimeException(String bundleKey, String bundleBaseName) {
        this(bundleKey, bundleBaseName, false);
    }

    /** critical marks a failure of the server itself (e.g. no thread could be had). */
    public ISRuntimeException(String bundleKey, String bundleBaseName, boolean critical) {
        super(bundleBaseName, bundleKey, (Object[]) null, ISRuntimeException.class.getClassLoader());
        this.critical = critical;
    }

    public ISRuntimeException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        super(bundleClass, bundleKey, sourceId, subs);
    }

    public boolean isCritical() {
        return critical;
    }
}
