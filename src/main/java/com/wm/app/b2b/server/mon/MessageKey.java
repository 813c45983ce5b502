/*
 * Pairs a display text with the message key it came from. The one-argument form leaves the key
 * null, and both values are fixed at construction.
 */
package com.wm.app.b2b.server.mon;

/**
 * A value of a managed object: its text, and the message key it was read from, if any.
 */
public class MessageKey {

    private final String defaultValue;
    private final String key;

    public MessageKey(String defaultValue) {
        this(defaultValue, null);
    }

    public MessageKey(String defaultValue, String key) {
        this.defaultValue = defaultValue;
        this.key = key;
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public String getKey() {
        return key;
    }
}
