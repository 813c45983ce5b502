/*
 * A DBException subtype for connection failures, so callers can catch these apart from other
 * database errors; it adds no state of its own.
 */
package com.wm.app.b2b.server;

/**
 * A database connection could not be made, found or handed back.
 */
public class DBConnectionException extends DBException
{
    private static final long serialVersionUID = 1L;

    public DBConnectionException(String message)
    {
        super(message);
    }

    public DBConnectionException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
