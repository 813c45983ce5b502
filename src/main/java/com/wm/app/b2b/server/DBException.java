/*
 * Checked base exception of the database connection code; both constructors pass the message, and
 * optionally the cause, to Exception.
 */
package com.wm.app.b2b.server;

/**
 * A failure of a database connection or of its pool.
 */
public class DBException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DBException(String message)
    {
        super(message);
    }

    public DBException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
