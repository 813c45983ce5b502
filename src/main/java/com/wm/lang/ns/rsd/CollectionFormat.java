/*
 * Lists the ways a list parameter's values can be joined; each constant holds its separator.
 */
package com.wm.lang.ns.rsd;

/**
 * How a list parameter's values are joined in one value; getValue is the separator as a
 * regular expression. multi repeats the parameter instead.
 */
public enum CollectionFormat {
    /**
     * pipes holds an escaped bar because a bare | in a regular expression means alternation.
     */
    csv(","), ssv(" "), tsv("\t"), pipes("\\|"), multi("&");

    private final String value;

    CollectionFormat(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
