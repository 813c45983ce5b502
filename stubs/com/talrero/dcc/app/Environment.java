// Stands in for the maker's database component configurator (DCC): the installed scripts.
package com.talrero.dcc.app;

import com.talrero.dcc.comp.Component;

import java.io.File;

/**
 * The directory that holds the component scripts (common/db of the installation).
 */
public class Environment
{
    private final File installDir;

    public Environment(String installDir)
    {
        this.installDir = new File(installDir);
    }

    /** The component of that name, or null when the scripts have none. */
    public Component findComponent(String product, String name)
    {
        File dir = new File(installDir, name);
        return dir.isDirectory() ? new Component(name, dir) : null;
    }
}
