// Stands in for the ijdk library's Array (org.incava:ijdk), which Maven Central does not serve.
package org.incava.ijdk.collect;

import java.util.ArrayList;
import java.util.Collection;

/**
 * A list with access to its ends.
 */
public class Array<T> extends ArrayList<T>
{
    private static final long serialVersionUID = 1L;

    public Array()
    {
    }

    public Array(Collection<? extends T> elements)
    {
        super(elements);
    }

    /** The last element, or null when the list is empty. */
    public T last()
    {
        return isEmpty() ? null : get(size() - 1);
    }
}
