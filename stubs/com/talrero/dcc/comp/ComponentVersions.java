// Stands in for the maker's database component configurator (DCC): the versions of a component.
package com.talrero.dcc.comp;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.incava.ijdk.collect.Array;

public class ComponentVersions
{
    private final List<ComponentVersion> versions = new ArrayList<ComponentVersion>();

    public void add(ComponentVersion version)
    {
        versions.add(version);
    }

    /** The versions from the lowest level to the highest. */
    public Array<ComponentVersion> sorted()
    {
        Array<ComponentVersion> sorted = new Array<ComponentVersion>(versions);
        Collections.sort(sorted);
        return sorted;
    }

    public String toString()
    {
        return sorted().toString();
    }
}
