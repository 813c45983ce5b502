/*
 * Defines the shared contract for a cache of per-account lock details keyed by qualified user
 * name, plus one process-wide instance of it. init must run before getInstance returns anything
 * other than null. init picks the implementation by whether Persistent reports the TC store
 * enabled, then lets that implementation build its cache. Subclasses supply loading, listing,
 * lookup, storage, removal and the timed-out check.
 */
package com.wm.app.b2b.server.accountlocking.cache;

import com.talrero.is.data.Persistent;
import com.wm.app.b2b.server.accountlocking.AccountDetails;
import com.wm.app.b2b.server.accountlocking.cache.ehcachev2.AccountDetailsCacheV2;
import com.wm.app.b2b.server.accountlocking.cache.ehcachev3.AccountDetailsCacheV3;
import com.wm.app.b2b.server.cache.CacheManagerUtil;

import java.util.List;
import java.util.Map;

/* Base cache class for Account Locking */
public abstract class AccountDetailsCache {
    protected static final String ACCT_LOCK_CACHE_NAME = "LockedAccounts";
    protected static final String CACHE_MGR_NAME = CacheManagerUtil.generateCacheManagerName("Core");
    /**
     * Stays null until init runs; getInstance reads it without synchronization.
     */
    private static AccountDetailsCache instance;

    private String cacheMgrName = null;

    /**
     * Each call replaces the singleton with a new implementation and then initializes its cache;
     * any exception from initCache reaches the caller.
     */
    public static synchronized void init() throws Exception {
        AccountDetailsCache.instance = initInstance();
        AccountDetailsCache.instance.initCache();
    }

    /**
     * Returns the single instance of AccountDetailsCache
     * @return an instance of AccountDetailsCache
     */
    public static AccountDetailsCache getInstance() {
    	return instance;
    }

    private static AccountDetailsCache initInstance() {
        return Persistent.isTcStoreEnabled() ? new AccountDetailsCacheV3() : new AccountDetailsCacheV2();
    }

    /**
     * The name is generated on the first call and kept for the rest of this instance's life.
     */
    public String getCacheManagerName() {
        if (this.cacheMgrName == null) {
            this.cacheMgrName = CacheManagerUtil.generateCacheManagerName("Core");
        }
        return cacheMgrName;
    }

	protected abstract void initCache() throws Exception;

    protected abstract void loadAccountDetails() throws Exception;

    public abstract Map<String, AccountDetails> listAccountDetails();
    
    /**
     * Given a qualified user name, return the associated details from the cache.
     * @param qualifiedUserName
     */
    public abstract AccountDetails getAccountDetails(String qualifiedUserName);

    /**
     * Given a qualified user name and account details, associate the two and
     * save to the cache.
     * @param qualifiedUserName
     * @param accountDetails
     */
    public abstract void storeAccountDetails(String qualifiedUserName, AccountDetails accountDetails);

    public abstract boolean removeAccountDetails(String qualifiedUserName);
    public abstract boolean removeAccountDetails(List<String> acctNames);

    public abstract boolean timedOutWithoutLock(String qualifiedUserName, long blockDurationMillis);
}
