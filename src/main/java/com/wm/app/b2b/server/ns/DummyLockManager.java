/*
 * Locking is switched off. Every lock and unlock call succeeds whatever the user or node, isLocked
 * is always false, and no lock details are kept.
 */
package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

/**
 * No locking: every lock and unlock succeeds and no node is ever locked.
 */
public class DummyLockManager implements LockManagerIf {
	public boolean lock(String nsn, String user, String hostname) { return true; }
	public boolean lock(String nsn) { return true; }
	/**
	 * There are never details for a single node, so this is always null.
	 */
	public IData getLockDetails(String nsn) { return null; }
	/**
	 * An empty document rather than null, so a caller walking all locks simply finds none.
	 */
	public IData getAllLockDetails() { return IDataFactory.create(); }
	public boolean isLocked(String nsn) { return false; }
	public boolean unLock(String nsn) { return true; }
	public boolean unLock(String nsn, String user, boolean isAdminUser) { return true; }
	public boolean systemUnLock(String nsn, boolean force) { return true; }
}
