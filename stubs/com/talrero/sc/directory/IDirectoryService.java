// Stands in for the maker's central directory (the portal's user directory): a directory service.
package com.talrero.sc.directory;

public interface IDirectoryService
{
    String getID();

    String getName();
}
