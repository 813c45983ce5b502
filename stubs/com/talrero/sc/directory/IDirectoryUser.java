// Stands in for the maker's central directory (the portal's user directory): a user.
package com.talrero.sc.directory;

public interface IDirectoryUser extends IDirectoryPrincipal
{
}
