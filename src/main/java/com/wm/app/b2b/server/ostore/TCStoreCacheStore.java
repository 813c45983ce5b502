/*
 * The constructor always fails: it sets up an in-memory RepoStore base, then throws
 * OStoreException, so no instance is ever returned.
 */
package com.wm.app.b2b.server.ostore;

/**
 * The store of cached results on a Terracotta store server, chosen when
 * watt.server.cache.tcstore.enabled is set. This installation has no Terracotta client, so the
 * store cannot be opened and the service results cache stays off.
 */
public class TCStoreCacheStore extends RepoStore
{
    public TCStoreCacheStore() throws OStoreException
    {
        super(null);
        throw new OStoreException("No Terracotta store is available to hold the service results cache.");
    }
}
