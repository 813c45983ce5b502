/*
 * The contract for node locks keyed by the node's name string. DummyLockManager never locks
 * anything, while RepoLockManager keeps one lock per node.
 */
package com.wm.app.b2b.server.ns;

import com.wm.data.IData;

/**
 * Keeps the locks on namespace nodes. A lock's details hold its OWNER (a user
 * name, or WM_NS_SYSTEM_USER for a node whose files cannot be written), HOST
 * and TIME.
 */
public interface LockManagerIf {
	/**
	 * Takes the lock for the given user and host; in RepoLockManager the result tells whether that
	 * user now holds it.
	 */
	public boolean lock(String nsn, String user, String hostname);

	/** Locks the node for the current user. */
	public boolean lock(String nsn);

	/** The lock's details, or null when the node is not locked. */
	public IData getLockDetails(String nsn);

	/** The details of every lock, by node name. */
	public IData getAllLockDetails();

	/**
	 * True when any lock is held on the node, whoever owns it.
	 */
	public boolean isLocked(String nsn);

	/** Unlocks the node when the current user holds its lock. */
	public boolean unLock(String nsn);

	/**
	 * isAdminUser lets a caller who is not the owner remove a user lock.
	 */
	public boolean unLock(String nsn, String user, boolean isAdminUser);

	/** Removes the system lock of the node; with force, any lock. */
	public boolean systemUnLock(String nsn, boolean force);
}
