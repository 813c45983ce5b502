// Stands in for the maker's central directory (the portal's user directory): a session on it.
package com.talrero.sc.directory;

import java.util.List;

public interface IDirectorySession
{
    IDirectoryPrincipal lookupPrincipalByName(String name, int type);

    IDirectoryPrincipal lookupPrincipalByDN(String dn, int type);

    /** The user, or null when the name or password is wrong. */
    IDirectoryUser authenticateUser(String name, String password) throws DirectoryException;

    List<IDirectoryRole> getRoleMembership(String principalID);

    List<IDirectoryGroup> getGroupMembership(String principalID);

    List<IDirectoryService> listDirectoryServices();

    List<IDirectoryRole> listRoles();

    IDirectoryPagingCookie createPagingCookie(String serviceID);

    void destroyPagingCookie(IDirectoryPagingCookie cookie);

    List<IDirectoryPrincipal> searchDirectory(String serviceID, int type, DirectorySearchQuery query, IDirectoryPagingCookie cookie);
}
