/*
 * Looks up the WMIC JDBC connection pool once, while the class initializes, and shares it through
 * static helpers. Those helpers hand connections back to the pool or drop them, and close result
 * sets and statements quietly. The class also holds fixed tenant ID constants.
 */
package com.talrero.wmio.commons.util;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.jdbc.IJDBCConnPool;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * This class contains utility for getting WMIC pool etc.
 *
 */
public class ConnectionUtils {

    static final String WMIC_CONNECTION_ALIAS = "WMIC";

    private static IJDBCConnPool connectionPool;

    public static final String AGILE_APPS_LIVE_TENANT_ID = "766224774";
    public static final String AGILE_APPS_TEMPLATE_TENANT_ID = "1000";
    public static final String ADMIN_TENANT_ID = "892085391";

    static {
        try {
            // Any lookup failure aborts class initialization, so the first use fails with
            // ExceptionInInitializerError and later uses fail with NoClassDefFoundError.
            connectionPool = JDBCConnectionManager.getConnPool(WMIC_CONNECTION_ALIAS);
        } catch (Exception e) {
            throw new IllegalStateException("Error while fetching the connection pool alias named " + WMIC_CONNECTION_ALIAS, e);
        }

        // A null pool also counts as a failure, so getWMICConnectionPool never returns null.
        if (connectionPool == null) {
            throw new IllegalStateException("Error while fetching the connection pool alias named " + WMIC_CONNECTION_ALIAS);
        }
    }

    public static IJDBCConnPool getWMICConnectionPool() {
        return ConnectionUtils.connectionPool;
    }

    public static void closeResultSet(ResultSet rs) {
        // Null is a no-op, and a SQLException on close is swallowed.
        if (rs == null) {
            return;
        }
        try {
            rs.close();
        } catch (SQLException e) {}
    }

    public static void closeStatement(Statement stmt) {
        if (stmt == null) {
            return;
        }
        try {
            // Checking isClosed first skips statements that are already closed.
            if (!stmt.isClosed()) {
                stmt.close();
            }
        } catch (SQLException e) {}
    }

    /**
     * Gives the connection back to the WMIC pool it came from for reuse, whereas removeConnection
     * drops it from that pool.
     */
    public static void releaseConnection(Connection conn) throws SQLException {
        if (conn != null) {
            connectionPool.releaseConnection(conn);
        }
    }

    public static void removeConnection(Connection conn) throws SQLException {
        // Null is a no-op; any SQLException from the pool is passed on to the caller.
        if (conn != null) {
            connectionPool.removeConnection(conn);
        }
    }

}
