// Stands in for the maker's central directory (the portal's user directory): the directory system.
package com.talrero.sc.directory;

public interface IDirectorySystem
{
    IDirectorySession createSession();

    void destroySession(IDirectorySession session);
}
