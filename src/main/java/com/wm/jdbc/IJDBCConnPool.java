/*
 * Declares a pool of java.sql connections. getConnection comes with and without an int
 * maxWaitTime, and a connection that was handed out is passed back through releaseConnection or
 * removeConnection. Statements are kept per String handle and Connection through
 * addCacheStatement, getCacheStatement and removeCacheStatement, each of which may throw
 * SQLException. reinitPool and close act on the whole pool.
 */
package com.wm.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A pool of JDBC connections serving one JDBC function.
 */
public interface IJDBCConnPool
{
    public String getPoolName();

    public String getFunctionName();

    public Connection getConnection() throws SQLException;

    public Connection getConnection(int maxWaitTime) throws SQLException;

    public void releaseConnection(Connection conn);

    public void removeConnection(Connection conn);

    /** Whether a connection of this pool still works. */
    public boolean testConnection(Connection conn);

    public int getMinConnections();

    public int getMaxConnections();

    public int size();

    public int avail();

    public int getDBVendor();

    public String getDBVendorString();

    public void addCacheStatement(String handle, Connection conn, Statement stmt) throws SQLException;

    public Statement getCacheStatement(String handle, Connection conn) throws SQLException;

    public void removeCacheStatement(String handle, Connection conn) throws SQLException;

    public void reinitPool() throws SQLException;

    public void close() throws SQLException;
}
