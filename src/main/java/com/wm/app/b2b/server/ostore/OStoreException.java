/*
 * A checked exception raised by cache stores and service caches; it can keep the underlying
 * failure as its cause.
 */
package com.wm.app.b2b.server.ostore;

/**
 * The store of cached service results failed.
 */
public class OStoreException extends Exception
{
    private static final long serialVersionUID = 1L;

    public OStoreException(String message)
    {
        super(message);
    }

    public OStoreException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
