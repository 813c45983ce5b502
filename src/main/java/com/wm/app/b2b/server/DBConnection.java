/*
 * Wraps a JDBC Connection together with the pool that handed it out, if any, so callers can hand
 * it back or close it, and SQL failures surface as DBException.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.jdbc.JDBCConnectionPool;

import java.sql.Connection;
import java.sql.SQLException;

/**
 * A database connection, handed out by a handle-based JDBCConnectionPool or opened on its own.
 */
public class DBConnection
{
    private final Connection conn;

    /**
     * Null for a connection opened on its own; hasJDBCPool and toString test this.
     */
    private final JDBCConnectionPool pool;

    public DBConnection(Connection conn, JDBCConnectionPool pool)
    {
        this.conn = conn;
        this.pool = pool;
    }

    public Connection getConnection()
    {
        return conn;
    }

    public boolean hasJDBCPool()
    {
        return pool != null;
    }

    public boolean isClosed()
    {
        try
        {
            return conn.isClosed();
        }
        catch (SQLException e)
        {
            // A connection whose state cannot be read is reported as closed, so callers stop using
            // it.
            return true;
        }
    }

    /**
     * Hands the connection back to its pool; rollback first undoes uncommitted work, and remove
     * closes the connection instead of keeping it in the pool.
     */
    public void releaseConnection(boolean rollback, boolean remove) throws DBException
    {
        try
        {
            // Rollback is tried only on an open connection outside auto-commit, the only case with
            // uncommitted work to undo.
            if (rollback && !conn.isClosed() && !conn.getAutoCommit())
                conn.rollback();
        }
        catch (SQLException e)
        {
            // A connection that could not be checked or rolled back is removed from the pool
            // instead of being reused.
            remove = true;
        }
        pool.releaseConnection(this, remove);
    }

    public void close() throws DBException
    {
        try
        {
            conn.close();
        }
        catch (SQLException e)
        {
            // The SQL error is kept as the cause.
            throw new DBException(e.getMessage(), e);
        }
    }

    public String toString()
    {
        // For example, a pooled connection prints as DBConnection[<db url>#<handle>] and an
        // unpooled one as DBConnection[unpooled].
        return "DBConnection[" + (pool == null ? "unpooled" : pool.getDBUrl() + "#" + pool.getHandle()) + "]";
    }
}
