/*
 * Backs service-result caching with a javax.cache (JSR-107) cache. init resolves the provider
 * class and config file from server properties, then fetches or creates the named cache. Values
 * are kept under string keys, either as-is or, when the encode setting is on, as bytes from
 * IDataBinCoder. load and store take per-key read and write locks, while restore and reopen
 * synchronize on the instance. Apart from init, which raises OStoreException, failures are logged
 * and swallowed, leaving null, empty results or no change.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.cache.CacheManagerUtil;
import com.wm.app.b2b.server.cache.ServiceResult;
import com.wm.app.b2b.server.cache.config.ServiceResultsCacheConfig;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.net.URI;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.Lock;

import javax.cache.Cache;
import javax.cache.CacheManager;
import javax.cache.Caching;
import javax.cache.configuration.MutableConfiguration;
import javax.cache.spi.CachingProvider;

public class JsrCacheStore extends CacheStoreImpl implements CacheLock {

    /**
     * Set by init and replaced on every refresh; every other method assumes init succeeded, so it
     * is never null after construction.
     */
    private Cache cache;
    /**
     * Static, so the create-if-absent step is serialized across all instances, not just within one
     * store.
     */
    private static final Object lockObject = new Object();
    /*
     * Name of cache provided in watt.server.serviceResults.jsr107.cache property
     * 
     * By default "ServiceResults" is used
     */
    private String cacheName;
    /**
     * Re-read on each init, so a refresh can switch between encoded and plain writes while older
     * entries keep their old form.
     */
    private boolean isCacheEncodeEnabled;

    /**
     * Initialize the cache.
     * 
     * @throws OStoreException
     */
    private void init() throws OStoreException {
        // Called only for its side effect of creating the JSR-107 cache directory; the returned
        // value is not used.
        Server.getResources().getJsr107CacheDir(true); // makes sure there is a directory
        this.cacheName = Config.getProperty("watt.server.serviceResults.jsr107.cache");

        if (Strings.isBlank(this.cacheName)) {

            this.cacheName = "ServiceResults";
        }
        try {
            CachingProvider provider;
            MutableConfiguration config;
            CacheManager manager;
            String jsrProvider = Config.getProperty("watt.server.cache.jsr107.className");
            String configFile = Config.getProperty("watt.server.cache.jsr107.configFileName");
            isCacheEncodeEnabled = ServiceResultsCacheConfig.isServiceResultsCacheEncodeEnabled();
            // Both the provider class name and the config file name are required; a missing one
            // ends in the catch below as an OStoreException.
            if (Strings.isEmpty(configFile) || Strings.isEmpty(jsrProvider)) {
                throw new IllegalArgumentException(
                        CacheManagerUtil.formatMessage(17, 16));
            }
            // If the environment variable is set it names the directory holding the config file;
            // otherwise the file is looked up under the server home's config/Caching/jsr107
            // directory.
            String jsrfilePath = System.getenv("SAG_IS_JSR_CONFIG_PATH");
            if (jsrfilePath == null) {
                jsrfilePath = Paths
                        .get(Server.getHomeDir().getAbsolutePath(),
                                "/config/Caching/jsr107",
                                configFile)
                        .toAbsolutePath().toString();
            } else {
                jsrfilePath = Paths.get(jsrfilePath, configFile).toAbsolutePath().toString();

            }
            Path p = Paths.get(jsrfilePath);
            File f = p.toFile();
            // Checked here so a missing file gives its own message in the log instead of a
            // provider-specific failure.
            if (!f.exists()) {
                throw new FileNotFoundException(
                        CacheManagerUtil.formatMessage(16, 16));
            }

            URI uri = f.toURI();
            // acquire caching provider
            provider = Caching.getCachingProvider(jsrProvider);
            // The cache manager is keyed by the config file URI and this class's loader, so the
            // cache definitions in that file are visible to getCache.
            manager = provider.getCacheManager(uri, getClass().getClassLoader());
            config = new MutableConfiguration();
            this.cache = manager.getCache(this.cacheName);
            // The cache may already be defined in the config file; only if not is it created with
            // a default MutableConfiguration, re-checked under the lock so two concurrent inits do
            // not both create it.
            if (this.cache == null) {
                synchronized (lockObject) {
                    if (this.cache == null) {
                        cache = manager.createCache(this.cacheName, config);
                    }
                }
            }
            if (this.cache == null) {
                // Thrown inside the try, so it is also caught below, logged and rethrown with the
                // same message.
                throw new OStoreException(CacheManagerUtil.formatMessage(19, 16, this.cacheName));
            }
            JournalLogger.logInfo(18, 16, this.cacheName);
        } catch (Exception e) {
            // Every failure in this block is logged, with the full error text at debug level, then
            // reported as a single OStoreException naming the cache.
            JournalLogger.logError(9998, 16, e.getMessage());
            JournalLogger.logDebugPlus(9998, 16, Server.getErrorText(e));

            throw new OStoreException(CacheManagerUtil.formatMessage(19, 16, this.cacheName));

        }
    }

    public JsrCacheStore() throws OStoreException {

        // A failed init makes construction itself throw, so no instance exists without a cache.
        init();

    }

    public String getCacheName() {
        return cacheName;
    }

    /**
     * Always returns true.
     * 
     * @return <code>true</code>
     * @see com.wm.app.b2b.server.ostore.CacheStore#isPersistent()
     */
    @Override
    public boolean isPersistent() {
        // Hardcoded; the cache's actual durability depends on the provider configuration, not on
        // this value.
        return true;

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.wm.app.b2b.server.ostore.CacheStore#isDistributed()
     */
    @Override
    public boolean isDistributed() {
        return false;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.wm.app.b2b.server.ostore.CacheStore#cacheExists(java.lang.String)
     */
    @Override
    public boolean cacheExists(String key) {
        // The argument is an entry key as written by store, not a service name.
        return cache.containsKey(key);

    }

    /*
     * (non-Javadoc)
     * 
     * @see com.wm.app.b2b.server.ostore.CacheStore#refresh()
     */
    @Override
    public void refresh() throws OStoreException {
        // Repeats the whole setup, so changed properties or a changed config file take effect and
        // the cache field is replaced.
        init();
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.wm.app.b2b.server.ostore.CacheStore#isJSR()
     */
    @Override
    public boolean isJSR() {
        return true;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.wm.app.b2b.server.ostore.CacheStore#restore()
     */
    @Override
    public synchronized String[] restore() {
        // Starts as an empty array so a failure before the copy still returns an empty array,
        // never null.
        String[] keysAsArray = new String[0];
        try {
            List<String> keys = new ArrayList<String>();
            Iterator<Cache.Entry> itr = cache.iterator();

            while (itr.hasNext()) {
                // Keys are cast to String; a key of another type throws, and the method then
                // returns the empty array.
                keys.add((String) (itr.next().getKey()));
            }
            keysAsArray = keys.toArray(keysAsArray);
        } catch (Exception e) {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
        return keysAsArray;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.wm.app.b2b.server.ostore.CacheStore#delete(java.lang.String)
     */
    @Override
    public void delete(String key) {
        try {
            cache.remove(key);
        } catch (Exception e) {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.wm.app.b2b.server.ostore.CacheStore#load(java.lang.String)
     */
    @Override
    public Values load(String key) {
        Values val = null;
        Lock lock = null;
        try {

            // Lock is acquired before the read and released in finally only if it was obtained.
            lock = getReadLock(key);
            lock.lock();
            Object obj = cache.get(key);
            if (obj != null) {

                // With encoding on, both plain Values and encoded bytes are accepted; any other
                // type leaves the result null.
                if (isCacheEncodeEnabled) {
                    if (obj instanceof Values) {
                        val = (Values) obj;
                    } else if (obj instanceof byte[]) {
                        IDataBinCoder coder = new IDataBinCoder();
                        IData data = coder.decodeFromBytes((byte[]) obj);
                        val = Values.use(data);
                    }
                } else {
                    if (obj instanceof Values) {

                        val = (Values) obj;

                    } else {

                        // With encoding off, any value that is not a Values, such as bytes stored
                        // while encoding was on, is logged here and load returns null.
                        throw new IllegalArgumentException();
                    }
                }
            }
        } catch (Exception e) {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
        return val;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.wm.app.b2b.server.ostore.CacheStore#reopen()
     */
    @Override
    public synchronized void reopen() {
        try {
            // Despite the name, this empties the cache of every entry rather than reopening it.
            cache.removeAll();
        } catch (Exception e) {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.wm.app.b2b.server.ostore.CacheStore#store(java.lang.String,
     * com.wm.util.Values)
     */
    @Override
    public void store(String key, Values v) {
        Lock lock = null;
        try {

            lock = getWriteLock(key);
            lock.lock();
            // Encoding is chosen at write time from the current setting; load copes with either
            // form.
            if (isCacheEncodeEnabled) {
                IDataBinCoder coder = new IDataBinCoder();
                byte[] bytes = coder.encodeToBytes(v.getIData());
                cache.put(key, bytes);
            } else {
                cache.put(key, v);
            }

        } catch (Exception e) {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        } finally {
            if (lock != null) {
                lock.unlock();
            }
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.wm.app.b2b.server.ostore.CacheStore#listCache(com.wm.lang.ns.NSName)
     */
    @Override
    public List<ServiceResult> listCache(NSName nsName) {
        // Entries belong to a service when their key starts with the service name plus a colon,
        // e.g. service "a.b:run" matches key "a.b:run:123".
        List<ServiceResult> results = new ArrayList();
        String msg = "Listing cache elements for " + nsName;
        JournalLogger.logDebugPlus(3, 9999, 16, msg);
        if (nsName != null) {
            String serviceName = nsName.toString();
            if (isCacheEncodeEnabled) {
                Iterator<Cache.Entry> itr = cache.iterator();
                while (itr.hasNext()) {
                    Cache.Entry entry = itr.next();
                    String key = (String) entry.getKey();
                    if (key.startsWith(serviceName + ":")) {
                        Object obj = entry.getValue();
                        Values values = null;
                        if (obj != null) {
                            if (obj instanceof Values) {
                                values = (Values) obj;
                            } else if (obj instanceof byte[]) {
                                IDataBinCoder coder = new IDataBinCoder();
                                try {
                                    IData data = coder.decodeFromBytes((byte[]) obj);
                                    values = Values.use(data);
                                } catch (Exception e) {
                                    // An undecodable entry becomes null and so adds no results,
                                    // instead of aborting the whole listing.
                                    values = null;
                                }

                            }
                        }
                        List<ServiceResult> entryListResults = resultsFromCacheEntryValues(values, key, serviceName);
                        results.addAll(entryListResults);
                    }
                }
            } else {
                Iterator<Cache.Entry> itr = cache.iterator();
                while (itr.hasNext()) {
                    Cache.Entry entry = itr.next();
                    String key = (String) entry.getKey();
                    if (key.startsWith(serviceName + ":")) {
                        // In plain mode each value is cast straight to Values before conversion.
                        Values values = (Values) entry.getValue();
                        List<ServiceResult> entryListResults = resultsFromCacheEntryValues(values, key, serviceName);
                        results.addAll(entryListResults);
                    }
                }
            }
        } else {
            // A null service name yields an empty list.
            JournalLogger.logDebugPlus(3, 9999,
                    16, "Service name is not given");
        }
        return results;
    }

    /*
     * provides List<ServiceResult> from Values containing CacheEntry
     */
    private List<ServiceResult> resultsFromCacheEntryValues(Values inValues, String inListKey, String inSvcName) {
        // Walks inValues by index from 0 and stops at the first index whose get returns null; e.g.
        // three nested entries give results for indices 0, 1 and 2, and index 3 ends the loop.
        List<ServiceResult> returnList = new ArrayList();

        int valsNdx = 0;
        CacheEntry nextEntry;
        if (inValues != null) {
            Values entryVals = (Values) inValues.get(valsNdx);
            while (entryVals != null) {
                // Each nested Values becomes a CacheEntry paired with the service name and the
                // cache key it came from.
                nextEntry = new CacheEntry(entryVals);
                returnList.add(new ServiceResult(inSvcName, inListKey, nextEntry));
                valsNdx++;
                entryVals = (Values) inValues.get(valsNdx);
            }
        }
        return returnList;
    }
}
