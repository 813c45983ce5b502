// Stands in for the maker's central directory (the portal's user directory): a group.
package com.talrero.sc.directory;

public interface IDirectoryGroup extends IDirectoryPrincipal
{
}
