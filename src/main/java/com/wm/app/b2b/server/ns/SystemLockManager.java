/*
 * Narrows RepoLockManager so that keepsLocksOf answers true only for SYSTEM_USER and false for
 * every other user.
 */
package com.wm.app.b2b.server.ns;

/**
 * System locking: only the server's locks on nodes whose files cannot be
 * written are kept; users' lock requests succeed without a lock.
 */
public class SystemLockManager extends RepoLockManager {
	protected boolean keepsLocksOf(String user) {
		return SYSTEM_USER.equals(user);
	}
}
