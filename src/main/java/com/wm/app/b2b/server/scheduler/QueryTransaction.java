/*
 * Runs a prepared query on a pooled connection and keeps its result set, so that close() can
 * release the result set, the statement and the connection.
 */
package com.wm.app.b2b.server.scheduler;

import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * A query of the scheduler; its result set stays open until close().
 */
public class QueryTransaction extends Transaction
{
    private ResultSet rs;

    public QueryTransaction(String sql) throws SQLException
    {
        super(sql);
    }

    public ResultSet execute() throws SQLException
    {
        rs = stmt.executeQuery();
        return rs;
    }

    public void close()
    {
        try
        {
            if (rs != null)
                rs.close();
        }
        catch (SQLException e)
        {
        }
        // The result set is closed before the superclass releases the statement and the
        // connection; a close error is ignored.
        rs = null;
        super.close();
    }
}
