package com.wm.app.b2b.server.ldap;

import com.wm.app.b2b.server.cache.CacheManagerUtil;

import java.time.Duration;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Element;
import net.sf.ehcache.config.CacheConfiguration;

/**
 * Wraps one Ehcache cache, registered under a fixed name with the shared cache manager, that holds
 * LDAP lookups.
 */
public class Cache
{
    /**
     * Product name used to look up the cache manager
     */
    private static final String CACHE_MANAGER_PRODUCT_NAME = "Core";

    /**
     * Cache Name, used to interact with central CacheManager
     */
    private static final String CACHE_NAME = "LdapCacheNameInternal";

    /**
     * ehcache
     */
    private net.sf.ehcache.Cache cache;

    /**
     * Instantiates a new cache.
     * @param capacity the capacity
     * @param ttl the time to live in minutes (0 for eternal) 
     */
    public Cache ( int capacity, long ttl )
    {
        CacheManager cm = getCacheManager();

        // Only one cache can hold this name, so each new instance replaces the previous one and
        // drops its entries.
        if ( cm.cacheExists( CACHE_NAME ) )
        {
            cm.removeCache( CACHE_NAME );
        }

        CacheConfiguration defaultCacheConfiguration = new CacheConfiguration();

        defaultCacheConfiguration.setName( CACHE_NAME );

        defaultCacheConfiguration.setOverflowToOffHeap( false );

        // A ttl of 0 makes entries eternal, so time-to-live no longer applies to them.
        defaultCacheConfiguration.setEternal( ttl == 0 );
        defaultCacheConfiguration.setMaxEntriesLocalHeap( capacity );

        // Minutes become seconds for Ehcache, for example 5 minutes gives 300 seconds.
        long ttlInSeconds = Duration.ofMinutes(ttl).toSeconds();

        defaultCacheConfiguration.setTimeToLiveSeconds ( ttlInSeconds );

        Ehcache newCache = new net.sf.ehcache.Cache( defaultCacheConfiguration );

        // The listener is registered before addCache so that events from the registered cache
        // reach it.
        newCache.getCacheEventNotificationService().registerListener( new CacheListener() );

        cm.addCache( newCache );

        // The cache is read back from the manager, so the field refers to the instance the manager
        // holds.
        cache = cm.getCache( CACHE_NAME );
    }

    /**
     * returns retrieved data using the provided key
     *
     * @param key The key
     * @return The object that corresponds to the key, or null
     */
    public Object get ( String key )
    {
        Element value = cache.get( key );

        if ( value != null )
        {
            return value.getObjectValue();
        }

        return null;
    }

    /**
     * put the value along with the key
     *
     * @param key The key
     * @param value The value
     */
    public void put ( String key, Object value )
    {
        Element data = new Element( key, value );
        cache.put( data );
    }

    /**
     * get the time to live
     *
     * @return The time to live in minutes
     */
    public long getTTL ()
    {
        // Seconds become whole minutes and the remainder is dropped, for example 90 seconds gives
        // 1 minute.
        long ttlInSeconds = cache.getCacheConfiguration().getTimeToLiveSeconds();

        return Duration.ofSeconds( ttlInSeconds ).toMinutes();
    }

    /**
     * set the time to live
     *
     * @param ttl The time to live in minutes
     */
    public void setTTL ( long ttl )
    {
        long ttlInSeconds = Duration.ofMinutes( ttl ).toSeconds();
        cache.getCacheConfiguration().setEternal( ttl == 0 );
        cache.getCacheConfiguration().setTimeToLiveSeconds ( ttlInSeconds );
    }

    /**
     * get the capacity of the cache in number of entries
     *
     * @return The capacity of the cache
     */
    public int getCapacity ()
    {
        // The long limit is cut down to an int, so a value above Integer.MAX_VALUE would not come
        // back unchanged.
        Long maxEntryCount = cache.getCacheConfiguration().getMaxEntriesLocalHeap();

        return maxEntryCount.intValue();
    }

    /**
     * clear the cache
     */
    public static void clear ()
    {
        CacheManager cm = getCacheManager();

        net.sf.ehcache.Cache thisCache = cm.getCache ( CACHE_NAME );

        if ( thisCache != null )
        {
            thisCache.removeAll();
        }
    }

    /**
     * set the capacity of the cache in number of entries
     *
     * @param size The capacity of the cache in number of entries
     */
    public void setCapacity ( int size )
    {
        cache.getCacheConfiguration().setMaxEntriesLocalHeap( size );
    }

    /**
     * get the cache manager for the specific product name
     *
     * @return CacheManager
     */
    public static CacheManager getCacheManager()
    {
        String cmName = CacheManagerUtil.generateCacheManagerName ( CACHE_MANAGER_PRODUCT_NAME );

        CacheManager cm = CacheManagerUtil.getCacheManager(cmName);

        return cm;
    }
}
