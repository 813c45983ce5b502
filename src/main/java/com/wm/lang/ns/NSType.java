/*
 * Represents a node type as its full value, split at the first slash into a type and a subtype.
 * create keeps one shared instance per value in a concurrent map. equals and hashCode use only the
 * value, so a type also equals its value given as a plain String.
 */
package com.wm.lang.ns;

import java.io.Serializable;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The type of a namespace node ("service", "record", "interface", ...). A value of the form
 * "type/subtype" carries a subtype.
 */
public class NSType implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The cache holds every distinct value passed to create and never removes any. Subclass
     * instances built with new are not added to it.
     */
    private static final ConcurrentHashMap<String, NSType> types = new ConcurrentHashMap<>();

    protected String value;
    protected String type;
    protected String subType;

    protected NSType(String value) {
        this.value = value;
        int slash = value.indexOf('/');
        // The split is at the first slash only. "service/flow" gives type "service" and subtype
        // "flow", "a/b/c" gives "a" and "b/c", and a value with no slash has a null subtype.
        this.type = slash < 0 ? value : value.substring(0, slash);
        this.subType = slash < 0 ? null : value.substring(slash + 1);
    }

    public static NSType create(String value) {
        if (value == null) {
            return null;
        }
        // computeIfAbsent makes concurrent calls with the same value get one shared instance, so
        // repeated create calls for a value return the same object.
        return types.computeIfAbsent(value, NSType::new);
    }

    public String getValue() {
        return value;
    }

    public String getType() {
        return type;
    }

    public String getSubType() {
        return subType;
    }

    /** Equal to another type of the same value, or to the value itself as a String. */
    @Override
    public boolean equals(Object o) {
        if (o == this) {
            return true;
        }
        if (o instanceof NSType) {
            return value.equals(((NSType) o).value);
        }
        // The String case works in one direction only: type.equals("service") can be true, but
        // "service".equals(type) is false.
        return o instanceof String && value.equals(o);
    }

    @Override
    public int hashCode() {
        return value.hashCode();
    }

    @Override
    public String toString() {
        return value;
    }
}
