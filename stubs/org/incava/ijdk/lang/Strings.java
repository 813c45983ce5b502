// Stands in for the ijdk utility library (org.incava:ijdk), which Maven Central does not serve here.
package org.incava.ijdk.lang;

import java.util.Collection;
import java.util.stream.Collectors;

/**
 * String helpers.
 */
public class Strings {

    /** The elements' texts joined by the delimiter; null for a null collection. */
    public static String join(Collection<?> c, String delimiter) {
        return c == null ? null : c.stream().map(String::valueOf).collect(Collectors.joining(delimiter));
    }
}
