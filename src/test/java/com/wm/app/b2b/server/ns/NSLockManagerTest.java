/*
 * Calls the static node lock manager and PackageManager's version check directly. Lock state is
 * held statically and outlives each test, so the lock tests use different node names and each ends
 * with its node unlocked.
 */
package com.wm.app.b2b.server.ns;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.wm.app.b2b.server.PackageManager;
import com.wm.data.IData;
import com.wm.util.Values;

import org.junit.jupiter.api.Test;

/**
 * Node locks in the default (full) locking mode, and the version rule of package requirements.
 */
class NSLockManagerTest {

    @Test
    void onlyTheOwnerOrAnAdministratorRemovesAUserLock() {
        // The assertions below hold for full locking mode only, so the mode is checked first.
        assertEquals("full", NSLockManager.getLockingMode().toLowerCase());
        assertTrue(NSLockManager.lock("a.b:svc", "amy", "host1"));
        assertTrue(NSLockManager.lock("a.b:svc", "amy", "host1"), "the owner may lock again");
        // A second user cannot take a node that another user has locked.
        assertFalse(NSLockManager.lock("a.b:svc", "ben", "host2"));
        assertEquals("amy", ((Values) NSLockManager.getLockDetails("a.b:svc")).getString("OWNER"));
        assertFalse(NSLockManager.unLock("a.b:svc", "ben", false));
        // Returns false and leaves amy's lock in place.
        assertFalse(NSLockManager.systemUnLock("a.b:svc", false), "a system unlock leaves user locks");
        // The third argument true lets ben remove amy's lock as an administrator, where the same
        // call with false failed.
        assertTrue(NSLockManager.unLock("a.b:svc", "ben", true));
        assertFalse(NSLockManager.isLocked("a.b:svc"));
    }

    @Test
    void systemLocksGoOnlyBySystemUnlock() {
        // A lock taken with the name WM_NS_SYSTEM_USER is a system lock.
        assertTrue(NSLockManager.lock("a.b:ro", "WM_NS_SYSTEM_USER", "host"));
        // Even the administrator override cannot remove a system lock.
        assertFalse(NSLockManager.unLock("a.b:ro", "amy", true));
        IData all = NSLockManager.getAllLockDetails();
        // The system lock also shows in the full details, under its node name as key.
        assertTrue(all.getCursor().first("a.b:ro"));
        assertTrue(NSLockManager.systemUnLock("a.b:ro", false));
        assertNull(NSLockManager.getLockDetails("a.b:ro"));
    }

    @Test
    void requiredVersionIsAMinimumWithWildcards() {
        // The first argument is the required version and the second the available one; the call
        // returns true when the available version is at least the required one.
        assertTrue(PackageManager.checkDependencyVersion("1.0", "1.0"));
        // Parts compare as numbers: 10 is at least 2, so 1.10 meets 1.2, though it would sort
        // lower as a string.
        assertTrue(PackageManager.checkDependencyVersion("1.2", "1.10"));
        assertFalse(PackageManager.checkDependencyVersion("2.0", "1.9.9"));
        // Each * matches any value in its position, so *.* accepts 0.1 and 3.* accepts 3.0.
        assertTrue(PackageManager.checkDependencyVersion("*.*", "0.1"));
        assertTrue(PackageManager.checkDependencyVersion("3.*", "3.0"));
        // 1.0 is below 1.0.1, so the requirement is not met.
        assertFalse(PackageManager.checkDependencyVersion("1.0.1", "1.0"));
    }
}
