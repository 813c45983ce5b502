// Stands in for the maker's database component configurator (DCC): one version of a component.
package com.talrero.dcc.comp;

import com.talrero.dcc.version.DCCVersion;

import java.io.File;

/**
 * A version of a component schema: the folder &lt;component&gt;/&lt;level&gt; that holds one
 * script per database type (derby.sql, ...), which brings the schema from the level before.
 */
public class ComponentVersion implements Comparable<ComponentVersion>
{
    private final DCCVersion version;
    private final File dir;

    public ComponentVersion(DCCVersion version, File dir)
    {
        this.version = version;
        this.dir = dir;
    }

    public DCCVersion getVersion()
    {
        return version;
    }

    public File getScript(String dbType)
    {
        return new File(dir, dbType + ".sql");
    }

    public int compareTo(ComponentVersion other)
    {
        return version.compareTo(other.version);
    }

    public String toString()
    {
        return version.toString();
    }
}
