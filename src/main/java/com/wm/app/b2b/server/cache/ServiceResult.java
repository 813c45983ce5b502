/*
 * Gives a read-only view of one entry of the service-results cache, paired with the service name
 * and key it was listed under. The input, output, times and hit count are read from the wrapped
 * entry on every call; they are not copied at construction.
 */
package com.wm.app.b2b.server.cache;

import com.wm.app.b2b.server.ostore.CacheEntry;
import com.wm.util.Values;

/**
 * One cached result of a service as listed: the service, the key it is kept under and the
 * entry.
 */
public class ServiceResult
{
    private final String serviceName;
    private final String key;
    /**
     * Every getter except getServiceName and getKey reads through this, so a null entry fails only
     * when one of those other getters is called.
     */
    private final CacheEntry entry;

    public ServiceResult(String serviceName, String key, CacheEntry entry)
    {
        this.serviceName = serviceName;
        this.key = key;
        this.entry = entry;
    }

    public String getServiceName()
    {
        return serviceName;
    }

    public String getKey()
    {
        return key;
    }

    public Values getInput()
    {
        return entry.getInput();
    }

    public Values getOutput()
    {
        return entry.getOutput();
    }

    public long getCreationTime()
    {
        return entry.getCreationTime();
    }

    public long getExpireTime()
    {
        return entry.getExpireTime();
    }

    public int getHits()
    {
        return entry.getHits();
    }
}
