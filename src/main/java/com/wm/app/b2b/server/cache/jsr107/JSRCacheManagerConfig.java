package com.wm.app.b2b.server.cache.jsr107;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.spi.CachingProvider;

/**
 * Cache Manager for JSR107 Caches.
 */
public class JSRCacheManagerConfig {
    /**
     * Fully Qualified class name of JSR107 caching provider class.
     */
    private static final String JSR_PROVIDER = Config.getProperty("watt.server.cache.jsr107.className");
    
    /**
     * Name of the JSR107 cache configuration file.
     */
    private static final String CONFIG_FILE = Config.getProperty("watt.server.cache.jsr107.configFileName");
    
    /**
     * Cache Map that hold all JSR107 caches.
     */
    private static final Map<String, Cache<Object, Object>> cacheMap = new ConcurrentHashMap<String, Cache<Object, Object>>();
    /**
     * Reassigned on every cache miss in getCache, so it holds the manager returned for the most
     * recent lookup; shutdown closes only this one.
     */
    private static CacheManager manager;
    
    /**
     * Return or Create new JSR107 Cache.
     * @param cacheName : Cache Name.
     * @return the cache for the given name, never null.
     * @throws com.wm.app.b2b.server.ServiceException
     */
    public static javax.cache.Cache<Object, Object> getCache(String cacheName) throws ServiceException {
        // Fast path: a cache already in the map is returned without touching the provider or
        // checking the configuration file.
        javax.cache.Cache<Object, Object> cache = cacheMap.get(cacheName);
        if (cache!=null) {
            return cache;
        }
        try {
            // Both properties are read once at class load, so changing them later has no effect
            // until the class is reloaded.
            if (Strings.isEmpty(CONFIG_FILE) || Strings.isEmpty(JSR_PROVIDER)) {
                throw new IllegalArgumentException(CacheManagerUtil.formatMessage(17, 16));
            }
          //1. check system env variable first to append config file path else fallback to default config path.  
            String jsrfilePath= System.getenv("SAG_IS_JSR_CONFIG_PATH");
            // The environment variable names a directory, not a file; CONFIG_FILE is always
            // appended to it.
            if(jsrfilePath == null ){
                jsrfilePath = Paths.get(Server.getHomeDir().getAbsolutePath(), "/config/Caching/jsr107", CONFIG_FILE).toAbsolutePath().toString();    
            } else {
                jsrfilePath = Paths.get(jsrfilePath, CONFIG_FILE).toAbsolutePath().toString();
            }
            File f = new File(jsrfilePath);
            // A missing file fails here, before the provider is asked for a manager, and ends up
            // as the ServiceException below.
            if (!f.exists()) {
                throw new FileNotFoundException(CacheManagerUtil.formatMessage(16, 16));
            }

            //2.create or return cache manager for JSR107 configuration file.
            URI uri = f.toURI();
            CachingProvider provider = Caching.getCachingProvider(JSR_PROVIDER);
            
            // Passing the same URI and class loader lets the provider hand back the manager it
            // already has for that file.
            manager = provider.getCacheManager(uri, JSRCacheManagerConfig.class.getClassLoader());
            javax.cache.configuration.MutableConfiguration<Object, Object> config = new javax.cache.configuration.MutableConfiguration<>();
            cache = manager.getCache(cacheName);
            // The second lookup inside the lock keeps two threads that both missed from each
            // calling createCache for the same name, which would throw for an existing cache.
            if (cache==null) {
                synchronized (JSRCacheManagerConfig.class) {
                    cache = manager.getCache(cacheName);
                    if (cache==null) {
                        cache = manager.createCache(cacheName, config);
                    }
                }
            }
            // Only reached when a cache was found or created, so the map never holds null.
            cacheMap.put(cacheName, cache);
            JournalLogger.logInfo(18, 16, cacheName);
        } catch (Exception e) {
            JournalLogger.logError(9998, 16, e.getMessage());
            JournalLogger.logDebugPlus(9998, 16, Server.getErrorText(e));
            // Every failure, including the configuration and file checks above, is reported to
            // callers as one ServiceException carrying the cache name; the detail goes only to the
            // log.
            throw new ServiceException(CacheManagerUtil.formatMessage(19, 16, cacheName));
        }
        return cache;
    }

    /**
     * Close the JSR107 cache manager.
     */
    public static void shutdown() {
        // Does nothing until getCache has succeeded at least once.
        if (JSRCacheManagerConfig.manager!=null) {
            JournalLogger.logInfo(21, 16);
            synchronized (JSRCacheManagerConfig.class) {
                // The map is cleared before closing so that later getCache calls do not return
                // caches from the closed manager.
                cacheMap.clear();
                manager.close();
                JournalLogger.logInfo(22, 16);
            }        
        }   
    }
}
