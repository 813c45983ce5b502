/*
 * Finds or creates one Ehcache cache per package and vault alias inside the server's "Core" cache
 * manager, and removes it again on cleanup. getCacheName builds the key and getCacheManager looks
 * up the manager. getCache combines them, sizing and expiring a new cache from the connection's
 * secretsCache settings. cleanupCache empties a cache and unregisters it.
 */
package com.talrero.is.vault.passman;

import com.talrero.is.vault.spi.VaultConnection;
import com.talrero.is.vault.spi.VaultSecretCacheEventListener;
import com.wm.app.b2b.server.cache.CacheManagerUtil;

import java.util.Optional;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.TerracottaConfiguration;

/**
 * Utility class to manage secrets cache.
 */
public class CacheUtil {

    /**
     * Find cache for the given {@link VaultConnection}. If cache does not exist, create one.
     *
     * @param pkg Package name.
     * @param conn connection details.
     * @return Optional cache instance.
     */
    public static Optional<Cache> getCache(String pkg, VaultConnection conn) {

        // cache name being package_alias_cache.

        var cacheName = getCacheName(pkg, conn);
        CacheManager cacheManager = getCacheManager();

        // Without a manager no cache is available; DataStoreProxy then reads and writes the vault
        // directly.
        if (cacheManager == null) {
            return Optional.empty();
        }

        // An existing cache is reused as it is, so changed ttlSeconds or maxEntries settings take
        // effect only after cleanupCache has removed it.
        if (!cacheManager.cacheExists(cacheName)) {
            CacheConfiguration configuration = new CacheConfiguration();
            configuration.setName(cacheName);
            configuration.setOverflowToOffHeap(false);
            var ttlSeconds = conn.secretsCache().ttlSeconds();
            // A TTL of 0 marks entries eternal; a TTL of 300 leaves them non-eternal, each
            // expiring 300 seconds after it is put.
            configuration.setEternal(ttlSeconds == 0);
            // max entries in local heap
            configuration.setMaxEntriesLocalHeap(conn.secretsCache().maxEntries());
            // TTL timeouts
            configuration.setTimeToLiveSeconds(ttlSeconds);

            // Clustering is switched off, so the cache lives only in this server's memory.
            TerracottaConfiguration terracottaConfiguration = new TerracottaConfiguration();
            terracottaConfiguration.setClustered(false);
            terracottaConfiguration.setConsistency("STRONG");
            configuration.addTerracotta(terracottaConfiguration);

            // Create Cache object from configuration
            Ehcache cache = new net.sf.ehcache.Cache(configuration);
            // The listener is attached before the cache is added, so it already receives events
            // for the first put.
            cache.getCacheEventNotificationService().registerListener(new VaultSecretCacheEventListener(cacheName));
            cacheManager.addCache(cache);
        }

        return Optional.of(cacheManager.getCache(cacheName));
    }

    /**
     * For package "MyPkg" and alias "prod" this gives "MyPkg_prod_cache"; with a null package it
     * gives "prod_cache".
     */
    public static String getCacheName(String pkg, VaultConnection conn) {

        StringBuilder cacheName = new StringBuilder();
        if (pkg != null) {
            cacheName.append(pkg);
            cacheName.append("_");
        }
        cacheName.append(conn.alias());
        cacheName.append("_cache");
        return cacheName.toString();
    }

    public static CacheManager getCacheManager() {

        String cacheManagerName = CacheManagerUtil.generateCacheManagerName("Core");
        return CacheManagerUtil.getCacheManager(cacheManagerName);
    }

    public static void cleanupCache(String pkg, VaultConnection conn) {

        // getCache creates the cache if it is absent, so cleaning up a cache that was never used
        // creates it and removes it again.
        if (conn.secretsCache().enabled()) {
            Optional<Cache> optional = getCache(pkg, conn);
            if (optional.isPresent()) {
                Cache cache = optional.get();
                cache.removeAll();
                // The manager is looked up again; it was non-null when getCache returned a present
                // cache.
                getCacheManager().removeCache(cache.getName());
            }
        }
    }
}
