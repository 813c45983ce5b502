/*
 * Backs the account-details cache with a typed Ehcache 3 cache from the manager that SAGCMManager
 * returns for the base class's manager name. initCache looks the cache up and creates it with a
 * 10000-entry heap when it is absent. All other methods use the field it sets, so it must run
 * first. Entries map a qualified user name to AccountDetails.
 */
package com.wm.app.b2b.server.accountlocking.cache.ehcachev3;

import com.wm.app.b2b.server.accountlocking.AccountDetails;
import com.wm.app.b2b.server.accountlocking.cache.AccountDetailsCache;
import com.wm.app.b2b.server.cache.config.SAGCMManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.ehcache.Cache;
import org.ehcache.CacheManager;
import org.ehcache.config.builders.CacheConfigurationBuilder;
import org.ehcache.config.builders.ResourcePoolsBuilder;

/* Account locking details kept in an ehcache 3 cache of the server store */
public class AccountDetailsCacheV3 extends AccountDetailsCache {

    private Cache<String, AccountDetails> cache;

    @Override
    protected void initCache() throws Exception {
        String name = getCacheManagerName();
        CacheManager mgr = SAGCMManager.getInstance().getCacheManager(name);
        if (mgr == null) {
            throw new IllegalStateException("Cache manager " + name + " is not initialized");
        }
        // The lookup is typed with String keys and AccountDetails values; null means the manager
        // has no such cache yet.
        cache = mgr.getCache(ACCT_LOCK_CACHE_NAME, String.class, AccountDetails.class);
        if (cache == null) {
            cache = mgr.createCache(ACCT_LOCK_CACHE_NAME, CacheConfigurationBuilder.newCacheConfigurationBuilder(
                    String.class, AccountDetails.class, ResourcePoolsBuilder.heap(10000)));
        }
        loadAccountDetails();
    }

    @Override
    protected void loadAccountDetails() throws Exception {
        // entries live in the cache itself; nothing to read in
    }

    @Override
    public Map<String, AccountDetails> listAccountDetails() {
        Map<String, AccountDetails> m = new HashMap<String, AccountDetails>();
        // Iterates the cache's current entries, so the map is a copy taken at the time of the
        // call.
        for (Cache.Entry<String, AccountDetails> e : cache) {
            m.put(e.getKey(), e.getValue());
        }
        return m;
    }

    @Override
    public AccountDetails getAccountDetails(String qualifiedUserName) {
        return cache.get(qualifiedUserName);
    }

    @Override
    public void storeAccountDetails(String qualifiedUserName, AccountDetails accountDetails) {
        cache.put(qualifiedUserName, accountDetails);
    }

    @Override
    public boolean removeAccountDetails(String qualifiedUserName) {
        // Ehcache 3's remove returns nothing, so presence is checked first to report whether an
        // entry went away.
        boolean present = cache.containsKey(qualifiedUserName);
        cache.remove(qualifiedUserName);
        return present;
    }

    @Override
    public boolean removeAccountDetails(List<String> acctNames) {
        boolean removed = false;
        // True when at least one named entry was present.
        for (String n : acctNames) removed |= removeAccountDetails(n);
        return removed;
    }

    @Override
    public boolean timedOutWithoutLock(String qualifiedUserName, long blockDurationMillis) {
        AccountDetails d = getAccountDetails(qualifiedUserName);
        // True only for an unlocked entry whose first failure is older than the given duration; a
        // missing entry gives false.
        return d != null && d.getLockedTime() == 0
                && System.currentTimeMillis() - d.getFirstFailureTime() > blockDurationMillis;
    }
}
