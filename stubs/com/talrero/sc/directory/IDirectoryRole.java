// Stands in for the maker's central directory (the portal's user directory): a role.
package com.talrero.sc.directory;

public interface IDirectoryRole extends IDirectoryPrincipal
{
}
