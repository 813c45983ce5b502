/*
 * Holds one parsed path step as final fields, and toString writes it back in the form
 * WmPathInfo.parsePath reads.
 */
package com.wm.lang.ns;

/**
 * A step of a field path ("/name;type;dim" with an optional "[index]"): the field's name, its
 * type (1 string, 2 document, 3 object, 4 document reference) and dimension. A step naming a
 * node ("folder:doc") stands for that document type.
 */
public class WmPathItem {

    private final String name;
    private final int type;
    private final int dim;
    private final int index;

    public WmPathItem(String name, int type, int dim, int index) {
        this.name = name;
        this.type = type;
        this.dim = dim;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public int getType() {
        return type;
    }

    public int getDimensions() {
        return dim;
    }

    /** The array index the step picks, or -1. */
    public int getIndex() {
        return index;
    }

    /** The document type a step naming a node stands for, else null. */
    public String getNSName() {
        // The colon must come after the first character, which is the same test parsePath uses to
        // default such a step to a document reference.
        return name != null && name.indexOf(':') > 0 ? name : null;
    }

    @Override
    public String toString() {
        // Type and dimension are always written, even when parsePath filled them with defaults.
        // The index is left out for -1 or any other negative value.
        return "/" + name + ";" + type + ";" + dim + (index >= 0 ? "[" + index + "]" : "");
    }
}
