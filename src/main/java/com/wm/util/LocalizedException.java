/*
 * Carries either a plain message from the Exception constructors or a LocalizedMessage held in
 * info, and every message accessor uses info when it is set. The bundle-based constructors all
 * lead to the (LocalizedMessage, Throwable) constructor, so bundle text is built only when a
 * message is asked for. getLocalizedMessage(Locale) formats the same error in another language,
 * while getMessage uses the JVM default locale through LocalizedMessage. rethrow lets code holding
 * a Throwable of any kind raise it without declaring a checked exception.
 */
package com.wm.util;

import java.util.Locale;

import com.wm.data.IData;

/**
 * Checked exception whose message comes from a message bundle (bundle, key, substitutions) and
 * is formatted in the locale asked for, or is given as plain text.
 */
public class LocalizedException extends Exception implements SpecifiedLocale {

    private static final long serialVersionUID = 1L;

    /**
     * Null for exceptions built from plain text or from a throwable alone; then the superclass
     * message is used.
     */
    private LocalizedMessage info;

    public LocalizedException() {
        super();
    }

    public LocalizedException(String msg) {
        super(msg);
    }

    public LocalizedException(Throwable t) {
        // Uses the wrapped throwable's text as this message, so a cause without a message still
        // gives readable text through toString; a null t leaves both the message and the cause
        // null.
        super(t == null ? null : messageOf(t), t);
    }

    public LocalizedException(Class bundleClass, String bundleKey, String sourceId) {
        this(new LocalizedMessage(bundleClass, bundleKey, sourceId), null);
    }

    public LocalizedException(Class bundleClass, String bundleKey, String sourceId, String parameter) {
        this(new LocalizedMessage(bundleClass, bundleKey, sourceId, parameter), null);
    }

    public LocalizedException(Class bundleClass, String bundleKey, String sourceId, Object[] subs) {
        this(new LocalizedMessage(bundleClass, bundleKey, sourceId, subs), null);
    }

    public LocalizedException(Class bundleClass, String bundleKey, String sourceId, Throwable t, Object[] subs) {
        this(new LocalizedMessage(bundleClass, bundleKey, sourceId, subs), t);
    }

    public LocalizedException(String bundleBaseName, String bundleKey, String substitution, ClassLoader loader) {
        this(new LocalizedMessage(bundleBaseName, bundleKey, substitution, loader), null);
    }

    public LocalizedException(String bundleBaseName, String bundleKey, Object[] subs, ClassLoader loader) {
        this(new LocalizedMessage(bundleBaseName, bundleKey, subs, loader), null);
    }

    public LocalizedException(LocalizedMessage info, Throwable t) {
        // The superclass message stays null, and getMessage takes info's text instead, formatted
        // on every call.
        super(null, t);
        this.info = info;
    }

    /** Message of a wrapped throwable: its own message, else its class name. */
    static String messageOf(Throwable t) {
        String m = t.getMessage();
        return m != null ? m : t.toString();
    }

    /**
     * Throws t unchecked: runtime exceptions and errors as they are, others wrapped in a
     * BasisRuntimeException.
     */
    public static void rethrow(Throwable t) {
        if (t instanceof RuntimeException) {
            throw (RuntimeException) t;
        }
        if (t instanceof Error) {
            throw (Error) t;
        }
        // Any other throwable ends up here, including a null t, since instanceof is false for
        // null.
        throw new BasisRuntimeException(t);
    }

    public Throwable getWrappedException() {
        return getCause();
    }

    /** The bundle, key and substitutions of the message, or null for a plain-text message. */
    public IData getErrorDetails() {
        return info == null ? null : info.getAsData();
    }

    public LocalizedMessage getInfo() {
        return info;
    }

    /** The message key, or null for a plain-text message. */
    public String getMsgId() {
        return info == null ? null : info.getKey();
    }

    public String getMessage() {
        // The text is built again on each call in the JVM default locale, not stored.
        return info == null ? super.getMessage() : info.getMessage();
    }

    public String getLocalizedMessage() {
        return getMessage();
    }

    public String getLocalizedMessage(Locale locale) {
        // A null locale is allowed, because LocalizedMessage.getBundle falls back to the default
        // locale.
        return info == null ? super.getMessage() : info.getMessage(locale);
    }
}
