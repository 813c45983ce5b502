/*
 * Carries an IOException either with plain text or with a LocalizedMessage built from a bundle
 * class, a key, a source id and optional substitutions. The bundle constructors call IOException's
 * no-argument constructor, so the superclass message is null and the message methods read info
 * instead.
 */
package com.wm.util;

import java.io.IOException;
import java.util.Locale;

/**
 * IOException whose message comes from a message bundle; see LocalizedException.
 */
public class LocalizedIOException extends IOException implements SpecifiedLocale {

    private static final long serialVersionUID = 1L;

    private LocalizedMessage info;

    public LocalizedIOException() {
        super();
    }

    public LocalizedIOException(String msg) {
        super(msg);
    }

    public LocalizedIOException(Throwable t) {
        // A null t gives a null message and cause; otherwise the message falls back to
        // t.toString() when t has no message.
        super(t == null ? null : LocalizedException.messageOf(t), t);
    }

    public LocalizedIOException(Class bundleClass, String bundleKey, String sourceId) {
        // No cause is set on the bundle paths, so a caller can still attach one with initCause.
        this.info = new LocalizedMessage(bundleClass, bundleKey, sourceId);
    }

    public LocalizedIOException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        this.info = new LocalizedMessage(bundleClass, bundleKey, sourceId, parameter);
    }

    public LocalizedIOException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        this.info = new LocalizedMessage(bundleClass, bundleKey, sourceId, subs);
    }

    public LocalizedMessage getInfo() {
        return info;
    }

    public String getMessage() {
        return info == null ? super.getMessage() : info.getMessage();
    }

    public String getLocalizedMessage(Locale locale) {
        return info == null ? super.getMessage() : info.getMessage(locale);
    }
}
