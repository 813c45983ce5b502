/*
 * Names cache managers, formats cache messages and looks up running managers and caches.
 * CacheManagerConfig owns the managers, and this class asks it to start a manager from its
 * configuration name when that manager is absent or stopped.
 */
package com.wm.app.b2b.server.cache;

import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.util.JournalLogger;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;

import java.text.MessageFormat;

/**
 * Names and lookups of the server's cache managers.
 */
public class CacheManagerUtil {

    /** The cache manager name of a product part, e.g. "Core" gives "webMethods.IS.Core". */
    public static String generateCacheManagerName(String product) {
        return "webMethods.IS." + product;
    }

    /** The text of message facility.minor of the cache bundles with the arguments put in. */
    public static String formatMessage(int minor, int facility, Object... args) {
        String text = JournalLogger.getText(facility, minor);
        // When the bundle has no text, the result is "facility.minor" and the arguments are
        // dropped: facility 16, minor 3 gives "16.3".
        return text == null ? facility + "." + minor : MessageFormat.format(text, args);
    }

    /** The running cache manager of the name; the core one is started on first use. */
    public static CacheManager getCacheManager(String name) {
        // The class lock makes the check and the start one step among callers of this method, so
        // two threads asking for the same absent manager do not both start it.
        synchronized (CacheManagerUtil.class) {
            if (!CacheManagerConfig.cacheManagerExists(name)) {
                // Manager names use dots and configuration names use dashes, so "a.b.c" is
                // reloaded as "a-b-c".
                CacheManagerConfig.reloadConfiguration(name.replace('.', '-'));
            }
        }
        return CacheManagerConfig.getCacheManager(name);
    }

    /** The cache of the name in the running cache manager of the name, added on first use. */
    public static Cache getOrAddCache(String cacheManagerName, String cacheName) {
        CacheManager mgr = getCacheManager(cacheManagerName);
        if (!mgr.cacheExists(cacheName)) {
            // addCacheIfAbsent also copes with a cache added by another thread between the check
            // and this call, so the lookup below still finds the cache.
            mgr.addCacheIfAbsent(cacheName);
        }
        return mgr.getCache(cacheName);
    }
}
