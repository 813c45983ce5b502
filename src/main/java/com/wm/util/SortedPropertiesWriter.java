/*
 * Copies the given properties into a Properties subclass whose key and entry views come out
 * sorted, then lets the standard store write that copy, so only the order differs from
 * Properties.store. The caller's object is read and never changed.
 */
package com.wm.util;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Set;
import java.util.TreeSet;

/**
 * Writes properties in the format of Properties.store, with the keys in sorted order.
 */
public class SortedPropertiesWriter {

    private final Properties props;

    public SortedPropertiesWriter(Properties props) {
        this.props = props;
    }

    public void store(OutputStream out, String comments) throws IOException {
        // All three views are overridden because store walks one of them and which one depends on
        // the Java version; sorting only one could leave the output unsorted.
        Properties sorted = new Properties() {
            private static final long serialVersionUID = 1L;

            @Override
            public Set<Object> keySet() {
                return Collections.unmodifiableSet(new TreeSet<>(super.keySet()));
            }

            @Override
            public Set<java.util.Map.Entry<Object, Object>> entrySet() {
                // Entries are ordered by the text of their keys; the set is a new copy, so
                // changing it does not reach the properties.
                Set<java.util.Map.Entry<Object, Object>> s = new TreeSet<>((a, b) -> a.getKey().toString().compareTo(b.getKey().toString()));
                s.addAll(super.entrySet());
                return s;
            }

            @Override
            public synchronized Enumeration<Object> keys() {
                return Collections.enumeration(new TreeSet<>(super.keySet()));
            }
        };
        sorted.putAll(props);
        // store leaves the stream open, so closing it is up to the caller.
        sorted.store(out, comments);
    }
}
