/*
 * Wraps a filter expression string without parsing it; toString returns the same text, which can
 * be null.
 */
package com.wm.msg;

/**
 * A filter of a trigger condition or routing rule, kept as the expression it was written as.
 */
public class Filter {

    private final String source;

    public Filter(String source) {
        this.source = source;
    }

    /** The filter expression. */
    public String getSource() {
        return source;
    }

    public String toString() {
        return source;
    }
}
