/*
 * Takes a read or write lock from a ReadWriteLock when created and releases it in close(), so a
 * try-with-resources block holds the lock for exactly its scope.
 */
package com.wm.util;

import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;

public class LockWrapper implements AutoCloseable {

	public static LockWrapper readLock(ReadWriteLock lock) {
		return new LockWrapper(lock.readLock()).lock();
	}

	public static LockWrapper writeLock(ReadWriteLock lock) {
		return new LockWrapper(lock.writeLock()).lock();
	}

	private final Lock lock;

	@Override
	public void close() {
		lock.unlock();
	}

	private LockWrapper(Lock lock) {
		this.lock = lock;
	}

	private LockWrapper lock() {
		lock.lock();
		return this;
	}

}
