// Stands in for the maker's central directory (the portal's user directory): a user, group or role.
package com.talrero.sc.directory;

public interface IDirectoryPrincipal
{
    /** Principal types: users, groups and roles. */
    int TYPE_USER = 0;
    int TYPE_GROUP = 1;
    int TYPE_ROLE = 2;

    String getID();

    String getName();

    String getDN();

    String getEmail();

    int getType();

    IDirectoryService getDirectoryService();
}
