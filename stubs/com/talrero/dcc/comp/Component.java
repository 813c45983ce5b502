// Stands in for the maker's database component configurator (DCC): a database component.
package com.talrero.dcc.comp;

import com.talrero.dcc.version.DCCVersion;

import java.io.File;

/**
 * A component schema (ISInternal, CrossReference, ...): the folder of that name under the
 * scripts directory, one subfolder per version level.
 */
public class Component
{
    private final String name;
    private final ComponentVersions versions = new ComponentVersions();

    public Component(String name, File dir)
    {
        this.name = name;
        File[] levels = dir.listFiles(File::isDirectory);
        if (levels != null)
        {
            for (File level : levels)
            {
                if (level.getName().matches("\\d+"))
                    versions.add(new ComponentVersion(toVersion(level.getName()), level));
            }
        }
    }

    public String getName()
    {
        return name;
    }

    public ComponentVersions getVersions()
    {
        return versions;
    }

    public DCCVersion toVersion(String level)
    {
        return new DCCVersion(Integer.parseInt(level.trim()));
    }
}
