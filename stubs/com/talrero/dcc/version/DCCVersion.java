// Stands in for the maker's database component configurator (DCC): a component version level.
package com.talrero.dcc.version;

/**
 * A version level of a component schema; LATEST means the highest one there is.
 */
public class DCCVersion implements Comparable<DCCVersion>
{
    public static final DCCVersion LATEST = new DCCVersion(Integer.MAX_VALUE);

    private final int level;

    public DCCVersion(int level)
    {
        this.level = level;
    }

    public int getLevel()
    {
        return level;
    }

    public int compareTo(DCCVersion other)
    {
        return Integer.compare(level, other.level);
    }

    public boolean equals(Object o)
    {
        return o instanceof DCCVersion && ((DCCVersion) o).level == level;
    }

    public int hashCode()
    {
        return level;
    }

    public String toString()
    {
        return this == LATEST ? "latest" : String.valueOf(level);
    }
}
