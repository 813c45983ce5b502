/*
 * Gives an unchecked exception the same two kinds of message as the checked one: plain text,
 * possibly taken from a wrapped throwable, or a LocalizedMessage formatted when asked for. The
 * bundle-based constructors take either a bundle name with an explicit class loader or a bundle
 * class whose own loader is used, and none of them sets a cause. getMsgId returns the bundle key,
 * not the bracketed id that the bundle may put in front of the text.
 */
package com.wm.util;

import java.util.Locale;

/**
 * Unchecked exception whose message comes from a message bundle; see LocalizedException.
 */
public class LocalizedRuntimeException extends RuntimeException implements SpecifiedLocale {

    private static final long serialVersionUID = 1L;

    /**
     * Null unless a bundle constructor was used, and in that case the superclass message is null.
     */
    private LocalizedMessage info;

    public LocalizedRuntimeException() {
        super();
    }

    public LocalizedRuntimeException(String msg) {
        super(msg);
    }

    public LocalizedRuntimeException(Throwable t) {
        // The message falls back to t.toString() when t has no message of its own; a null t gives
        // a null message and cause.
        super(t == null ? null : LocalizedException.messageOf(t), t);
    }

    public LocalizedRuntimeException(String bundleBaseName, String bundleKey, String substitution, ClassLoader loader) {
        // A null substitution means no substitutions at all, as in LocalizedMessage.
        this.info = new LocalizedMessage(bundleBaseName, bundleKey, substitution, loader);
    }

    public LocalizedRuntimeException(String bundleBaseName, String bundleKey, Object[] subs, ClassLoader loader) {
        this.info = new LocalizedMessage(bundleBaseName, bundleKey, subs, loader);
    }

    public LocalizedRuntimeException(Class bundleClass, String bundleKey, String sourceId) {
        this.info = new LocalizedMessage(bundleClass, bundleKey, sourceId);
    }

    public LocalizedRuntimeException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        this.info = new LocalizedMessage(bundleClass, bundleKey, sourceId, parameter);
    }

    public LocalizedRuntimeException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        this.info = new LocalizedMessage(bundleClass, bundleKey, sourceId, subs);
    }

    public Throwable getWrappedException() {
        // Set only by the Throwable constructor or by a later initCause.
        return getCause();
    }

    public LocalizedMessage getInfo() {
        return info;
    }

    public String getMsgId() {
        return info == null ? null : info.getKey();
    }

    public String getMessage() {
        return info == null ? super.getMessage() : info.getMessage();
    }

    public String getLocalizedMessage(Locale locale) {
        // A null locale is formatted in the default locale.
        return info == null ? super.getMessage() : info.getMessage(locale);
    }
}
