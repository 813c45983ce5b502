// Stands in for the maker's central directory (the portal's user directory): its entry point.
package com.talrero.sc.directory;

public class DirectorySystemFactory
{
    private static final IDirectorySystem system = new DatabaseDirectory();

    public static IDirectorySystem getDirectorySystem()
    {
        return system;
    }
}
