// Stands in for the maker's database component configurator (DCC): a component found installed.
package com.talrero.dcc.comp;

public class InstalledComponent
{
    private final String name;
    private final String version;

    public InstalledComponent(String name, String version)
    {
        this.name = name;
        this.version = version;
    }

    public String getName()
    {
        return name;
    }

    /** The installed version level. */
    public String getVersion()
    {
        return version;
    }
}
