/*
 * Wraps one DBConnection as a lifecycle listener that gives the connection up when event type 1, 2
 * or 3 arrives. update treats those three types alike apart from the debug code it logs. It calls
 * releaseConnection and logs any DBException instead of rethrowing it. releaseConnection returns a
 * pooled connection to its JDBC pool, closes one without a pool, and leaves an already closed one
 * alone. equals and hashCode delegate to the wrapped connection, so the listener can be found in
 * hashed collections through the connection or through another listener wrapping it.
 */
package com.wm.app.b2b.server.jdbc;

import com.wm.app.b2b.server.DBConnection;
import com.wm.app.b2b.server.DBException;
import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;

public class JDBCLifecycleListener implements LifecycleListener
{
    private DBConnection dbConnection = null;

    public JDBCLifecycleListener(DBConnection dbConnection)
    {
        this.dbConnection = dbConnection;
    }

    public void update(LifecycleEvent e)
    {
        // Event types other than 1, 2 and 3 are ignored. The three handled types differ only in
        // the debug message code.
        if (e.getEventType() == 1)
        {
            JournalLogger.logDebugPlus(5, 142);

            try
            {
                releaseConnection(e.getMessage());
            }
            catch (DBException ex)
            {
                JournalLogger.logDebugPlus(9998, 142, ex);
            }
        }
        else if (e.getEventType() == 2)
        {
            JournalLogger.logDebugPlus(6, 142);

            try
            {
                releaseConnection(e.getMessage());
            }
            catch (DBException ex)
            {
                JournalLogger.logDebugPlus(9998, 142, ex);
            }
        }
        else if (e.getEventType() == 3)
        {
            JournalLogger.logDebugPlus(17, 142);

            try
            {
                releaseConnection(e.getMessage());
            }
            catch (DBException ex)
            {
                JournalLogger.logDebugPlus(9998, 142, ex);
            }
        }
    }

    protected void releaseConnection(String message) throws DBException
    {
        JournalLogger.logDebugPlus(7, 142);

        // Skipping a closed connection means repeated events neither release nor close it twice.
        if (!dbConnection.isClosed())
        {
            if (dbConnection.hasJDBCPool()) // connection belong to JDBC
                                            // connection pool
            {

                JournalLogger.logDebugPlus(8, 142);

                dbConnection.releaseConnection(true, false);
            }
            else
            // not belong to JDBC connection pool
            {
                JournalLogger.logDebugPlus(9, 142);

                dbConnection.close();
            }
        }
    }

    public String toString()
    {
        return dbConnection.toString();
    }

    public int hashCode()
    {
        return dbConnection.hashCode();
    }

    /**
     * Equal to the wrapped connection itself, and to any listener wrapping an equal connection.
     * hashCode returns the connection's hash, which keeps hashed lookups consistent with this.
     */
    public boolean equals(Object obj)
    {
        if (obj instanceof DBConnection)
        {
            return dbConnection.equals((DBConnection) obj);
        }
        else if (obj instanceof JDBCLifecycleListener)
        {
            return dbConnection.equals(((JDBCLifecycleListener) obj).dbConnection);
        }
        return false;
    }

}
