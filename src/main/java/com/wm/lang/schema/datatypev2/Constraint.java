/*
 * Pairs a facet code with its values and a fixed flag. It is built only through create, and
 * WmString.check reads the facet codes and values.
 */
package com.wm.lang.schema.datatypev2;

/**
 * One facet of a datatype (1 min length, 2 max length, 3 pattern, 4 enumeration) with its values.
 */
public class Constraint {

    private final int facet;
    private final String[] values;
    private final boolean fixed;

    private Constraint(int facet, String[] values, boolean fixed) {
        this.facet = facet;
        // The array is stored and returned as given, so changing it after create changes the
        // constraint.
        this.values = values;
        this.fixed = fixed;
    }

    public static Constraint create(int facet, String[] values, boolean fixed) {
        return new Constraint(facet, values, fixed);
    }

    public int getFacet() {
        return facet;
    }

    public String[] getValues() {
        return values;
    }

    public boolean isFixed() {
        return fixed;
    }
}
