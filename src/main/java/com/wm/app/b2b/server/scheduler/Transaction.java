/*
 * Pairs one prepared statement with a connection borrowed from the ISInternal JDBC pool. Callers
 * bind and execute through getStatement, then end with close on success, which returns the
 * connection, or with remove on failure, which discards it from the pool. Both methods null the
 * fields, so a second close or remove does nothing.
 */
package com.wm.app.b2b.server.scheduler;

import com.wm.app.b2b.server.BundleUtil;
import com.wm.app.b2b.server.JDBCConnectionManager;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;

/**
 * One statement of the scheduler on a connection of the ISInternal pool. close() hands the
 * connection back; remove() drops a connection that failed.
 */
public class Transaction
{
    static final String FUNCTION = "ISInternal";

    protected Connection conn;

    protected PreparedStatement stmt;

    public Transaction(String sql) throws SQLException
    {
        conn = JDBCConnectionManager.getConnection(FUNCTION);
        // No pooled connection is available; the error text comes from the server's message
        // bundle.
        if (conn == null)
            throw new SQLException(BundleUtil.getString(BundleUtil.getBundle("com.wm.resources.B2BServMsgBundle"), "14.48"));
        try
        {
            stmt = conn.prepareStatement(sql);
        }
        catch (SQLException e)
        {
            // If preparing fails, the connection is dropped from the pool instead of being
            // returned.
            remove(this);
            throw e;
        }
    }

    public PreparedStatement getStatement()
    {
        return stmt;
    }

    public int executeUpdate() throws SQLException
    {
        return stmt.executeUpdate();
    }

    public void close()
    {
        try
        {
            if (stmt != null)
                stmt.close();
        }
        catch (SQLException e)
        {
        }
        stmt = null;
        if (conn != null)
        {
            try
            {
                // Release errors are ignored, so close never throws.
                JDBCConnectionManager.releaseConnection(FUNCTION, conn);
            }
            catch (SQLException e)
            {
            }
            conn = null;
        }
    }

    /** Closes the statement and takes the connection out of the pool; a null transaction is ignored. */
    public static void remove(Transaction t)
    {
        // An already closed or removed transaction has nothing to drop.
        if (t == null || t.conn == null)
            return;
        try
        {
            if (t.stmt != null)
                t.stmt.close();
        }
        catch (SQLException e)
        {
        }
        try
        {
            JDBCConnectionManager.removeConnection(FUNCTION, t.conn);
        }
        catch (SQLException e)
        {
        }
        t.stmt = null;
        t.conn = null;
    }

    public String toString()
    {
        return getClass().getSimpleName() + "[" + stmt + "]";
    }
}
