/*
 * Backs the account-details cache with an Ehcache 2 cache named ACCT_LOCK_CACHE_NAME, found in or
 * added to the cache manager the base class names. initCache must run before any other method,
 * because every read and write goes through the cache field it sets. Entries are keyed by
 * qualified user name and hold AccountDetails objects.
 */
package com.wm.app.b2b.server.accountlocking.cache.ehcachev2;

import com.wm.app.b2b.server.accountlocking.AccountDetails;
import com.wm.app.b2b.server.accountlocking.cache.AccountDetailsCache;
import com.wm.app.b2b.server.cache.CacheManagerUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.sf.ehcache.Cache;
import net.sf.ehcache.CacheManager;
import net.sf.ehcache.Element;

/* Account locking details kept in an ehcache 2 cache of the server's core cache manager */
public class AccountDetailsCacheV2 extends AccountDetailsCache {

    private Cache cache;

    @Override
    protected void initCache() throws Exception {
        String name = getCacheManagerName();
        CacheManager mgr = CacheManagerUtil.getCacheManager(name);
        // Without the manager, initialisation fails with an exception instead of leaving the field
        // null.
        if (mgr == null) {
            throw new IllegalStateException("Cache manager " + name + " is not initialized");
        }
        if (!mgr.cacheExists(ACCT_LOCK_CACHE_NAME)) {
            mgr.addCache(ACCT_LOCK_CACHE_NAME);
        }
        cache = mgr.getCache(ACCT_LOCK_CACHE_NAME);
        loadAccountDetails();
    }

    @Override
    protected void loadAccountDetails() throws Exception {
        // entries live in the cache itself; nothing to read in
    }

    @Override
    public Map<String, AccountDetails> listAccountDetails() {
        Map<String, AccountDetails> m = new HashMap<String, AccountDetails>();
        // Keys whose entries expire or are removed between listing and lookup are skipped.
        for (Object k : cache.getKeys()) {
            AccountDetails d = getAccountDetails((String) k);
            if (d != null) m.put((String) k, d);
        }
        return m;
    }

    @Override
    public AccountDetails getAccountDetails(String qualifiedUserName) {
        Element e = cache.get(qualifiedUserName);
        return e == null ? null : (AccountDetails) e.getObjectValue();
    }

    @Override
    public void storeAccountDetails(String qualifiedUserName, AccountDetails accountDetails) {
        cache.put(new Element(qualifiedUserName, accountDetails));
    }

    @Override
    public boolean removeAccountDetails(String qualifiedUserName) {
        return cache.remove(qualifiedUserName);
    }

    @Override
    public boolean removeAccountDetails(List<String> acctNames) {
        boolean removed = false;
        // Every name is tried; the result is true when at least one entry was removed.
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
