/*
 * Joins the elements' string forms. A separator is added only once some text has been written, so
 * joining "" and "a" with "," gives "a"; null elements print as "null".
 */
package com.talrero.is.util;

import java.util.Collection;

/**
 * Helpers for collections.
 */
public class CollectionExt {

    /** The elements' strings joined by the separator. */
    public static String join(String separator, Collection<?> elements) {
        StringBuilder b = new StringBuilder();
        for (Object o : elements) {
            if (b.length() > 0)
                b.append(separator);
            b.append(o);
        }
        return b.toString();
    }
}
