// Stands in for the maker's portal library: connects the central directory to its database.
package com.talrero.sc.mws;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Opens the directory database named by the com.talrero.sc.mws.db.* system properties and
 * creates the directory tables, the system directory and the portal's two roles when missing.
 */
public class MWSLibrary
{
    private static boolean initialized = false;

    public static synchronized void init() throws Exception
    {
        String driver = System.getProperty("com.talrero.sc.mws.db.driver");
        if (driver != null)
            Class.forName(driver);
        try (Connection conn = connect(); Statement st = conn.createStatement())
        {
            if (!exists(conn, "DIR_PRINCIPAL"))
            {
                st.execute("CREATE TABLE DIR_SERVICE (ID VARCHAR(64) NOT NULL PRIMARY KEY, NAME VARCHAR(256) NOT NULL)");
                st.execute("CREATE TABLE DIR_PRINCIPAL (ID VARCHAR(64) NOT NULL PRIMARY KEY, NAME VARCHAR(256) NOT NULL, "
                        + "PRINCIPAL_TYPE SMALLINT NOT NULL, DN VARCHAR(512), EMAIL VARCHAR(256), DIRECTORY_ID VARCHAR(64) NOT NULL, "
                        + "PASSWORD_SALT VARCHAR(64), PASSWORD_HASH VARCHAR(128))");
                st.execute("CREATE TABLE DIR_MEMBER (MEMBER_ID VARCHAR(64) NOT NULL, CONTAINER_ID VARCHAR(64) NOT NULL, "
                        + "PRIMARY KEY (MEMBER_ID, CONTAINER_ID))");
                insert(conn, "INSERT INTO DIR_SERVICE (ID, NAME) VALUES (?, ?)", "system", "system");
                insert(conn, "INSERT INTO DIR_PRINCIPAL (ID, NAME, PRINCIPAL_TYPE, DIRECTORY_ID) VALUES (?, ?, 2, 'system')",
                        "role.admins", "My webMethods Administrators");
                insert(conn, "INSERT INTO DIR_PRINCIPAL (ID, NAME, PRINCIPAL_TYPE, DIRECTORY_ID) VALUES (?, ?, 2, 'system')",
                        "role.users", "My webMethods Users");
            }
        }
        initialized = true;
    }

    public static synchronized void shutdown()
    {
        initialized = false;
    }

    public static boolean isInitialized()
    {
        return initialized;
    }

    public static Connection connect() throws SQLException
    {
        return DriverManager.getConnection(System.getProperty("com.talrero.sc.mws.db.url"),
                System.getProperty("com.talrero.sc.mws.db.user"), System.getProperty("com.talrero.sc.mws.db.password"));
    }

    private static boolean exists(Connection conn, String table) throws SQLException
    {
        // PostgreSQL keeps an unquoted name in lower case
        DatabaseMetaData md = conn.getMetaData();
        try (ResultSet rs = md.getTables(null, null, md.storesLowerCaseIdentifiers() ? table.toLowerCase() : table, null))
        {
            return rs.next();
        }
    }

    private static void insert(Connection conn, String sql, String a, String b) throws SQLException
    {
        try (PreparedStatement ps = conn.prepareStatement(sql))
        {
            ps.setString(1, a);
            ps.setString(2, b);
            ps.executeUpdate();
        }
    }
}
