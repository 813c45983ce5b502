// Stands in for the maker's central directory (the portal's user directory) on its database tables.
package com.talrero.sc.directory;

import com.talrero.sc.mws.MWSLibrary;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/**
 * Principals (DIR_PRINCIPAL), their memberships (DIR_MEMBER) and directory services
 * (DIR_SERVICE). A user's password is kept as the hex SHA-256 of its salt and the password.
 */
class DatabaseDirectory implements IDirectorySystem, IDirectorySession
{
    private static final String COLUMNS = "P.ID, P.NAME, P.PRINCIPAL_TYPE, P.DN, P.EMAIL, S.ID, S.NAME";

    public IDirectorySession createSession()
    {
        return this;
    }

    public void destroySession(IDirectorySession session)
    {
    }

    /** The rows of a query with its parameters as principals. */
    private List<Principal> query(String where, Object... params)
    {
        List<Principal> list = new ArrayList<Principal>();
        try (Connection conn = MWSLibrary.connect();
             PreparedStatement ps = conn.prepareStatement("SELECT " + COLUMNS + " FROM DIR_PRINCIPAL P, DIR_SERVICE S "
                     + "WHERE P.DIRECTORY_ID = S.ID AND " + where + " ORDER BY P.NAME"))
        {
            for (int i = 0; i < params.length; i++)
                ps.setObject(i + 1, params[i]);
            try (ResultSet rs = ps.executeQuery())
            {
                while (rs.next())
                    list.add(new Principal(rs.getString(1), rs.getString(2), rs.getInt(3), rs.getString(4), rs.getString(5),
                            new Service(rs.getString(6), rs.getString(7))));
            }
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return list;
    }

    private static <T> T first(List<? extends T> list)
    {
        return list.isEmpty() ? null : list.get(0);
    }

    public IDirectoryPrincipal lookupPrincipalByName(String name, int type)
    {
        return first(query("P.NAME = ? AND P.PRINCIPAL_TYPE = ?", name, type));
    }

    public IDirectoryPrincipal lookupPrincipalByDN(String dn, int type)
    {
        return first(query("P.DN = ? AND P.PRINCIPAL_TYPE = ?", dn, type));
    }

    public IDirectoryUser authenticateUser(String name, String password) throws DirectoryException
    {
        try (Connection conn = MWSLibrary.connect();
             PreparedStatement ps = conn.prepareStatement("SELECT PASSWORD_SALT, PASSWORD_HASH FROM DIR_PRINCIPAL WHERE NAME = ? AND PRINCIPAL_TYPE = 0"))
        {
            ps.setString(1, name);
            try (ResultSet rs = ps.executeQuery())
            {
                if (!rs.next() || password == null || rs.getString(2) == null)
                    return null;
                byte[] hash = MessageDigest.getInstance("SHA-256").digest((rs.getString(1) + password).getBytes(StandardCharsets.UTF_8));
                if (!HexFormat.of().formatHex(hash).equalsIgnoreCase(rs.getString(2)))
                    return null;
            }
        }
        catch (Exception e)
        {
            throw new DirectoryException(e.getMessage(), e);
        }
        return (IDirectoryUser) lookupPrincipalByName(name, IDirectoryPrincipal.TYPE_USER);
    }

    @SuppressWarnings("unchecked")
    private <T> List<T> containers(String principalID, int type)
    {
        return (List<T>) (List<?>) query("P.PRINCIPAL_TYPE = ? AND P.ID IN (SELECT CONTAINER_ID FROM DIR_MEMBER WHERE MEMBER_ID = ?)",
                type, principalID);
    }

    public List<IDirectoryRole> getRoleMembership(String principalID)
    {
        return containers(principalID, IDirectoryPrincipal.TYPE_ROLE);
    }

    public List<IDirectoryGroup> getGroupMembership(String principalID)
    {
        return containers(principalID, IDirectoryPrincipal.TYPE_GROUP);
    }

    public List<IDirectoryService> listDirectoryServices()
    {
        List<IDirectoryService> list = new ArrayList<IDirectoryService>();
        try (Connection conn = MWSLibrary.connect();
             PreparedStatement ps = conn.prepareStatement("SELECT ID, NAME FROM DIR_SERVICE ORDER BY ID");
             ResultSet rs = ps.executeQuery())
        {
            while (rs.next())
                list.add(new Service(rs.getString(1), rs.getString(2)));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e.getMessage(), e);
        }
        return list;
    }

    @SuppressWarnings("unchecked")
    public List<IDirectoryRole> listRoles()
    {
        return (List<IDirectoryRole>) (List<?>) query("P.PRINCIPAL_TYPE = ?", IDirectoryPrincipal.TYPE_ROLE);
    }

    public IDirectoryPagingCookie createPagingCookie(String serviceID)
    {
        return new IDirectoryPagingCookie()
        {
            private int size = -1;

            public void setPageSize(int s)
            {
                size = s;
            }

            public int getPageSize()
            {
                return size;
            }
        };
    }

    public void destroyPagingCookie(IDirectoryPagingCookie cookie)
    {
    }

    @SuppressWarnings("unchecked")
    public List<IDirectoryPrincipal> searchDirectory(String serviceID, int type, DirectorySearchQuery query, IDirectoryPagingCookie cookie)
    {
        String text = query.getText() == null ? "%" : "%" + query.getText().toUpperCase() + "%";
        List<IDirectoryPrincipal> found = (List<IDirectoryPrincipal>) (List<?>) query(
                "P.DIRECTORY_ID = ? AND P.PRINCIPAL_TYPE = ? AND UPPER(P.NAME) LIKE ?", serviceID, type, text);
        int max = cookie != null && cookie.getPageSize() > 0 ? cookie.getPageSize() : query.getMax();
        return max > 0 && found.size() > max ? new ArrayList<IDirectoryPrincipal>(found.subList(0, max)) : found;
    }

    static class Service implements IDirectoryService
    {
        private final String id;
        private final String name;

        Service(String id, String name)
        {
            this.id = id;
            this.name = name;
        }

        public String getID()
        {
            return id;
        }

        public String getName()
        {
            return name;
        }
    }

    static class Principal implements IDirectoryUser, IDirectoryGroup, IDirectoryRole
    {
        private final String id, name, dn, email;
        private final int type;
        private final IDirectoryService service;

        Principal(String id, String name, int type, String dn, String email, IDirectoryService service)
        {
            this.id = id;
            this.name = name;
            this.type = type;
            this.dn = dn;
            this.email = email;
            this.service = service;
        }

        public String getID() { return id; }
        public String getName() { return name; }
        public String getDN() { return dn; }
        public String getEmail() { return email; }
        public int getType() { return type; }
        public IDirectoryService getDirectoryService() { return service; }
    }
}
