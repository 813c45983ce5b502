/*
 * Passes every constructor through to LocalizedRuntimeException and exposes its message id and
 * details under the names getId and getAsData.
 */
package com.wm.util;

import com.wm.data.IData;

/**
 * Unchecked exception of the basic utilities, with a localized message.
 */
public class BasisRuntimeException extends LocalizedRuntimeException {

    private static final long serialVersionUID = 1L;

    public BasisRuntimeException() {
        super();
    }

    public BasisRuntimeException(String msg) {
        super(msg);
    }

    public BasisRuntimeException(Throwable t) {
        super(t);
    }

    /** The message key, e.g. for the "$errorMsgId" of an error report. */
    public String getId() {
        return getMsgId();
    }

    /** The bundle, key and substitutions of the message, or null for a plain-text message. */
    public IData getAsData() {
        return getInfo() == null ? null : getInfo().getAsData();
    }

    /**
     * Builds the message from a key of the given bundle class; sourceId is passed through
     * unchanged.
     */
    public BasisRuntimeException(Class bundleClass, String bundleKey, String sourceId) {
        super(bundleClass, bundleKey, sourceId);
    }

    /**
     * Same, with values substituted into the message.
     */
    public BasisRuntimeException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        super(bundleClass, bundleKey, sourceId, subs);
    }
}
