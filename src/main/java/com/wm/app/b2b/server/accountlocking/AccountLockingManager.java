/*
 * Tracks failed logins per user in a shared account-details cache and decides whether a user is
 * locked. The lazily built singleton loads its settings from the config file and starts the cache
 * once. The login flow then calls processFailedLogin on each failure, isAccountLocked before
 * accepting credentials, and processSuccessLogin after a success. A lock is a stored lock time
 * that lapses after the block duration; at that point the cache entry is dropped, so counting
 * starts afresh.
 */
package com.wm.app.b2b.server.accountlocking;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.accountlocking.cache.AccountDetailsCache;
import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/**
 * Locks an account after the configured number of failed logins within the configured
 * interval, for the configured block duration (config/accountLockingSettings.cnf).
 */
public class AccountLockingManager {

    public static final String SETTINGS_FILE = "accountLockingSettings.cnf";

    /**
     * Built-in accounts are exempt unless the applies-to setting is exactly "allUsers".
     */
    private static final List<String> PREDEFINED_USERS = Arrays.asList(
            UserManager.ADMIN_USER, UserManager.DEFAULT_USER, "Developer", "Replicator");

    private static AccountLockingManager instance;

    private final AccountLockingSetting setting = new AccountLockingSetting();

    public static synchronized AccountLockingManager getInstance() {
        if (instance == null) {
            AccountLockingManager m = new AccountLockingManager();
            // Settings are loaded before the cache is started. A cache start failure is only
            // logged, so the manager still exists, and appliesTo treats a null cache as locking
            // being off.
            m.load();
            try {
                AccountDetailsCache.init();
            } catch (Exception e) {
                Server.logError(e);
            }
            // Assigned only after loading, so callers of the synchronized getter never receive a
            // half-initialised manager.
            instance = m;
        }
        return instance;
    }

    private File getSettingsFile() {
        return Server.getResources().getConfigFile(SETTINGS_FILE);
    }

    private void load() {
        setting.reset();
        File f = getSettingsFile();
        if (!f.exists()) return;
        try {
            // An unreadable file is logged and leaves the settings at their reset values.
            setting.setIData(new XMLCoder(true).readFromFile(f).getIData());
        } catch (Exception e) {
            JournalLogger.logError(9998, 12, e);
            setting.reset();
        }
    }

    public AccountLockingSetting getSetting() {
        return setting;
    }

    /** Takes new settings and saves them. */
    public synchronized void updateSetting(IData data) throws Exception {
        setting.setIData(data);
        // The settings change in memory before the write, so a failed write still leaves the new
        // values in force for this run.
        new XMLCoder(true).writeToFile(getSettingsFile(), Values.use(setting.getIData()));
    }

    private AccountDetailsCache cache() {
        return AccountDetailsCache.getInstance();
    }

    private boolean appliesTo(String userName) {
        if (!setting.isEnabled() || userName == null || cache() == null) return false;
        return "allUsers".equals(setting.getAccountLockingAppliesTo()) || !PREDEFINED_USERS.contains(userName);
    }

    public boolean isAccountLocked(String userName) {
        if (!appliesTo(userName)) return false;
        return isAccountLocked(cache().getAccountDetails(userName));
    }

    /** A locked account stays locked until the block duration has passed. */
    public boolean isAccountLocked(AccountDetails details) {
        if (details == null || details.getLockedTime() == 0 || !setting.isEnabled()) return false;
        // Example: locked at time 1000 with a block duration of 60000 ms, the account reads as
        // locked at 30000. At 61000 the entry is removed and the call reports the account
        // unlocked.
        if (System.currentTimeMillis() - details.getLockedTime() < setting.getBlockDurationMillis()) return true;
        cache().removeAccountDetails(details.getQualifiedUserName());
        return false;
    }

    /** Counts a failed login and locks the account at the maximum; returns its details. */
    public synchronized AccountDetails processFailedLogin(String userName) {
        if (!appliesTo(userName)) return null;
        long now = System.currentTimeMillis();
        AccountDetails d = cache().getAccountDetails(userName);
        if (d == null) d = new AccountDetails(userName);
        // Failures while locked are stored but not counted, so the lock time never moves forward.
        if (d.getLockedTime() == 0) {
            d.addFailure(now, setting.getTimeIntervalMillis());
            if (d.getFailedAttempts() >= setting.getMaximumLoginAttempts()) {
                d.lock(now);
            }
        }
        // Stored every time, so the new details object created on a user's first failure enters
        // the cache.
        cache().storeAccountDetails(userName, d);
        return d;
    }

    /** A successful login clears the failures of an account that is not locked. */
    public void processSuccessLogin(String userName) {
        if (!appliesTo(userName)) return;
        AccountDetails d = cache().getAccountDetails(userName);
        // A locked account keeps its entry, so a correct password during the block does not clear
        // the lock.
        if (d != null && !isAccountLocked(d)) {
            cache().removeAccountDetails(userName);
        }
    }

    /** Unlocks the given accounts. */
    public boolean unlockAccounts(List<String> userNames) {
        return cache() != null && cache().removeAccountDetails(userNames);
    }
}
