/*
 * Holds at most one lock per node name in an insertion-ordered map. Each lock is a Values with
 * OWNER, HOST and TIME, and every method that touches the map is synchronized on the manager.
 * System locks are owned by SYSTEM_USER. They are skipped silently when system locking is off,
 * unLock refuses them even for administrators, and only systemUnLock removes them.
 */
package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Values;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Full locking: users lock the nodes they edit, and the server locks nodes
 * whose files cannot be written (unless system locking is off, as in vcs
 * mode). A node has at most one lock; only its owner (or an administrator)
 * removes a user lock.
 */
public class RepoLockManager implements LockManagerIf {
	static final String SYSTEM_USER = "WM_NS_SYSTEM_USER";

	private final Map<String, Values> locks = new LinkedHashMap<String, Values>();
	/**
	 * Turning this off does not drop system locks already taken; they stay until systemUnLock
	 * removes them.
	 */
	private boolean systemLockingEnabled = true;

	public void setSystemLockingEnabled(boolean enabled) {
		systemLockingEnabled = enabled;
	}

	/** Whether this manager keeps the locks of that owner. */
	protected boolean keepsLocksOf(String user) {
		// Only SYSTEM_USER is ever refused, and only while system locking is off.
		return !SYSTEM_USER.equals(user) || systemLockingEnabled;
	}

	public synchronized boolean lock(String nsn, String user, String hostname) {
		if (nsn == null || user == null)
			return false;
		// A lock that is not kept still reports success, so the caller goes on as if it held the
		// lock.
		if (!keepsLocksOf(user))
			return true;
		Values held = locks.get(nsn);
		// If the owner locks again, the call succeeds and the original details, including TIME,
		// are kept; any other user gets false.
		if (held != null)
			return user.equals(held.getString("OWNER"));
		Values details = new Values();
		details.put("OWNER", user);
		details.put("HOST", hostname);
		// TIME is the epoch time in milliseconds, stored as a string.
		details.put("TIME", String.valueOf(System.currentTimeMillis()));
		locks.put(nsn, details);
		return true;
	}

	public boolean lock(String nsn) {
		// With no current user, currentUser gives null and the lock fails.
		return lock(nsn, currentUser(), ServerAPI.getServerName());
	}

	public synchronized IData getLockDetails(String nsn) {
		// The stored Values is returned as it is, without a copy.
		return locks.get(nsn);
	}

	public synchronized IData getAllLockDetails() {
		IData all = IDataFactory.create();
		IDataCursor c = all.getCursor();
		// Each lock is added under its node name, in map order.
		for (Map.Entry<String, Values> e : locks.entrySet())
			c.insertAfter(e.getKey(), e.getValue());
		c.destroy();
		return all;
	}

	public synchronized boolean isLocked(String nsn) {
		return locks.containsKey(nsn);
	}

	public boolean unLock(String nsn) {
		return unLock(nsn, currentUser(), false);
	}

	public synchronized boolean unLock(String nsn, String user, boolean isAdminUser) {
		Values held = locks.get(nsn);
		// Unlocking a node with no lock counts as success.
		if (held == null)
			return true;
		String owner = held.getString("OWNER");
		if (SYSTEM_USER.equals(owner))
			return false;
		// An administrator may remove any user lock; anyone else must be the owner.
		if (owner.equals(user) || isAdminUser) {
			locks.remove(nsn);
			return true;
		}
		return false;
	}

	public synchronized boolean systemUnLock(String nsn, boolean force) {
		Values held = locks.get(nsn);
		if (held == null)
			return true;
		// With force, a user's lock is removed too; without it, a user's lock stays and false is
		// returned.
		if (force || SYSTEM_USER.equals(held.getString("OWNER"))) {
			locks.remove(nsn);
			return true;
		}
		return false;
	}

	static String currentUser() {
		User u = InvokeState.getCurrentUser();
		// Null when no user is bound to the current invocation.
		return u == null ? null : u.getName();
	}
}
