/*
 * As a subtype of OStoreException, it is caught by every handler of general store failures.
 */
package com.wm.app.b2b.server.ostore;

/**
 * A cache entry went away while the store collected garbage.
 */
public class OStoreGCException extends OStoreException
{
    private static final long serialVersionUID = 1L;

    public OStoreGCException(String message)
    {
        super(message);
    }
}
