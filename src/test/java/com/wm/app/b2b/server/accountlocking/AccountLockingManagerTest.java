/*
 * Drives the account locking singleton with settings that lock after three failed logins within
 * five minutes, for five minutes, and spare predefined users. Resources are set before
 * getInstance, and the settings are applied once for both tests. The tests share the singleton's
 * counters, so they use different user names to keep their counts apart.
 */
package com.wm.app.b2b.server.accountlocking;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.data.IDataFactory;

import java.nio.file.Path;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * An account is locked after the configured number of failed logins, predefined users are
 * spared unless the settings say all users.
 */
class AccountLockingManagerTest {

    @TempDir
    static Path tmp;

    static AccountLockingManager alm;

    @BeforeAll
    static void settings() throws Exception {
        Server.setResources(new Resources(tmp.resolve("IntegrationServer").toFile(), true));
        alm = AccountLockingManager.getInstance();
        alm.updateSetting(IDataFactory.create(new Object[][] {
            {"isEnabled", "true"}, {"maximumLoginAttempts", "3"},
            {"timeInterval", "5"}, {"timeIntervalUnit", "Minutes"},
            {"blockDuration", "5"}, {"blockDurationUnit", "Minutes"},
            {"appliesToUsers", "allUsersExceptPredefinedUsers"}}));
    }

    @Test
    void thirdFailureLocksAndSuccessBeforeItClears() {
        alm.processFailedLogin("kim");
        alm.processFailedLogin("kim");
        // A success after two failures resets the count, so the next two failures still leave kim
        // unlocked.
        alm.processSuccessLogin("kim");
        alm.processFailedLogin("kim");
        alm.processFailedLogin("kim");
        assertFalse(alm.isAccountLocked("kim"));
        // The third failure since the reset locks the account, and the value processFailedLogin
        // returns is itself reported as locked.
        assertTrue(alm.isAccountLocked(alm.processFailedLogin("kim")));
        assertTrue(alm.isAccountLocked("kim"));
        alm.processSuccessLogin("kim");
        assertTrue(alm.isAccountLocked("kim"), "a locked account stays locked for the block duration");
    }

    @Test
    void predefinedUsersAreNotLocked() {
        // Five failures exceed the limit of three, yet Administrator stays unlocked under
        // allUsersExceptPredefinedUsers.
        for (int i = 0; i < 5; i++) alm.processFailedLogin("Administrator");
        assertFalse(alm.isAccountLocked("Administrator"));
    }
}
