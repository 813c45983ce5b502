/*
 * Keeps a static registry of ehcache managers, keyed by dotted name. reloadConfiguration is the
 * one place that builds a manager, and it first shuts down any earlier manager of the same name.
 * init starts the core manager once; shutdown stops them all and clears the flag so init can run
 * again. Lookups read the concurrent map without a lock, while every method that changes it is
 * synchronized on the class.
 */
package com.wm.app.b2b.server.cache.config;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Ehcache;
import net.sf.ehcache.Status;
import net.sf.ehcache.config.CacheConfiguration;
import net.sf.ehcache.config.Configuration;
import net.sf.ehcache.config.ConfigurationFactory;

/**
 * The server's ehcache cache managers, by name. A manager named "a.b.c" is configured by
 * config/Caching/a-b-c.xml when that file exists, else with an in-memory default cache.
 */
public class CacheManagerConfig {

    /**
     * This is the dashed configuration form; its manager is registered under the dotted form.
     */
    public static final String CORE = "webMethods-IS-Core";

    private static final Map<String, CacheManager> managers = new ConcurrentHashMap<String, CacheManager>();
    /**
     * Volatile, so isInitialized sees the value set under the lock without taking the lock itself.
     */
    private static volatile boolean initialized;

    /** Starts the core cache manager. */
    public static synchronized void init() {
        if (!initialized) {
            reloadConfiguration(CORE);
            initialized = true;
        }
    }

    /** Whether the clustered cache store is reachable. */
    public static boolean isClusterOnline() {
        return ClusterManager.isCurrentlyClustered();
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static boolean cacheManagerExists(String name) {
        CacheManager cm = managers.get(name);
        // A registered manager that has been shut down counts as absent, so
        // CacheManagerUtil.getCacheManager starts it again.
        return cm != null && cm.getStatus() == Status.STATUS_ALIVE;
    }

    /** (Re)starts the cache manager of a configuration name such as "webMethods-IS-Core". */
    public static synchronized void reloadConfiguration(String configName) {
        // Turns the configuration name into the registry key, e.g. "a-b-c" becomes "a.b.c".
        String name = configName.replace('-', '.');
        CacheManager old = managers.remove(name);
        if (old != null) {
            // The old manager is stopped before the new one of the same name is made, so two
            // managers of one name never run at once.
            old.shutdown();
        }
        Configuration cfg = null;
        // With no server resources, no file is looked for and the in-memory default is used.
        File xml = Server.getResources() == null ? null
                : new File(Server.getResources().getCachingDir(), configName + ".xml");
        if (xml != null && xml.isFile()) {
            cfg = ConfigurationFactory.parseConfiguration(xml);
        } else {
            cfg = new Configuration();
            cfg.setUpdateCheck(false);
            // The default cache holds up to 10000 elements in memory and lets them expire.
            cfg.defaultCache(new CacheConfiguration("default", 10000).eternal(false));
        }
        // The name is set even on a parsed file, so the registry key and the manager's own name
        // always agree.
        cfg.setName(name);
        managers.put(name, new CacheManager(cfg));
        JournalLogger.logDebugPlus(9999, 16, "Cache manager " + name + " started");
    }

    /** The class of a custom OAuth store (watt.server.cachemanager.oauth.customConfigStore), or null. */
    public static String getKeyCacheCustomConfigStore() {
        // The default is null, so an unset property gives null rather than an empty string.
        return Config.getProperty(null, "watt.server.cachemanager.oauth.customConfigStore");
    }

    /** Stops the cache manager of the name, e.g. "webMethods.IS.Core". */
    public static synchronized void shutdownCacheManager(String name) {
        CacheManager cm = managers.remove(name);
        if (cm != null) {
            cm.shutdown();
        }
    }

    /** Starts the cache manager of the name again from its configuration. */
    public static void startCacheManager(String name) {
        // Uses the same dot-to-dash mapping as CacheManagerUtil, so reloadConfiguration turns the
        // name back into the same key.
        reloadConfiguration(name.replace('.', '-'));
    }

    /** Whether the cache is shared with other servers through a Terracotta server. */
    public static boolean isCacheClustered(Ehcache cache) {
        return cache.getCacheConfiguration().isTerracottaClustered();
    }

    public static CacheManager getCacheManager(String name) {
        return managers.get(name);
    }

    public static synchronized void shutdown() {
        for (CacheManager cm : managers.values()) {
            cm.shutdown();
        }
        // Clearing after the loop leaves no stopped managers in the map, and the flag reset lets
        // init start the core manager again.
        managers.clear();
        initialized = false;
    }
}
