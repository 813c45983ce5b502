/*
 * Declares a manager keyed by function alias. Every connection and statement-cache call takes
 * fnAlias first and otherwise mirrors IJDBCConnPool, whose instance getConnPool returns. Pools are
 * made by createConnPool from a driver, pool and function configuration, and are removed or
 * reinitialised one at a time or all together. start and close take no alias.
 */
package com.wm.jdbc;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Creates and holds one connection pool per JDBC function and hands out their connections.
 */
public interface IJDBCConnPoolMgr
{
    public IJDBCConnPool getConnPool(String fnAlias);

    public Connection getConnection(String fnAlias) throws SQLException;

    public Connection getConnection(String fnAlias, int maxWaitTime) throws SQLException;

    public void releaseConnection(String fnAlias, Connection conn) throws SQLException;

    public void removeConnection(String fnAlias, Connection conn) throws SQLException;

    public void addCacheStatement(String fnAlias, String handle, Connection conn, Statement stmt) throws SQLException;

    public Statement getCacheStatement(String fnAlias, String handle, Connection conn) throws SQLException;

    public void removeCacheStatement(String fnAlias, String handle, Connection conn) throws SQLException;

    /**
     * The boolean test is passed through with the three configurations; any failure surfaces as
     * SQLException.
     */
    public void createConnPool(IJDBCDriverConfig dc, IJDBCConnPoolConfig pc, IJDBCFunctionConfig fnc, boolean test) throws SQLException;

    public void removeConnPool(String fnAlias) throws SQLException;

    public void reinitPool(String fnAlias) throws SQLException;

    public void reinitAllPools() throws SQLException;

    public void start();

    public void close() throws SQLException;
}
