/*
 * Interns names through one process-wide concurrent map, so each distinct string maps to a single
 * Name object. create takes no lock: when two threads race, the second loses at putIfAbsent and
 * takes the first one's object. readResolve keeps this true across deserialization. Entries are
 * never removed from the map.
 */
package com.wm.util;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * An interned name (of a namespace node, interface or event type): equal strings give the same
 * Name object.
 */
public final class Name implements Serializable, Comparable<Name> {

    private static final long serialVersionUID = 1L;

    private static final ConcurrentHashMap<String, Name> names = new ConcurrentHashMap<String, Name>();

    private final String name;

    private Name(String name) {
        this.name = name;
    }

    public static Name create(String name) {
        if (name == null) {
            return null;
        }
        Name n = names.get(name);
        if (n == null) {
            // putIfAbsent settles the race: if another thread stored a Name first, that object is
            // returned and the new one is dropped.
            Name old = names.putIfAbsent(name, n = new Name(name));
            if (old != null) {
                n = old;
            }
        }
        return n;
    }

    public boolean equals(Object o) {
        // Equality is by string, which matches hashCode.
        return o instanceof Name && ((Name) o).name.equals(name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public int compareTo(Name other) {
        // A null other throws NullPointerException; the order is String's lexicographic order by
        // char values.
        return name.compareTo(other.name);
    }

    public String toString() {
        return name;
    }

    private Object readResolve() {
        // Replaces a deserialized copy with the interned instance.
        return create(name);
    }
}
