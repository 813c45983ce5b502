/*
 * Turns method names such as " get " into HTTPMethod values by trimming and upper-casing each one.
 * A null array gives an empty collection.
 */
package com.wm.lang.ns.rsd;

import java.util.ArrayList;
import java.util.Collection;

import com.wm.net.HTTPMethod;

/**
 * The operations of a remote API chosen for calling.
 */
public final class SelectedOperations {

    private SelectedOperations() {
    }

    /** The HTTP methods of the names, in any case. */
    public static Collection<HTTPMethod> toHTTPMethodCollection(String[] methods) {
        Collection<HTTPMethod> c = new ArrayList<>();
        if (methods != null) {
            for (String m : methods) {
                // A name with no matching constant makes valueOf throw IllegalArgumentException,
                // and a null element throws NullPointerException. Duplicate names are kept.
                c.add(HTTPMethod.valueOf(m.trim().toUpperCase()));
            }
        }
        return c;
    }
}
