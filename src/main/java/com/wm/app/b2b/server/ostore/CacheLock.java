/*
 * Hands out per-key read and write locks. One ReentrantReadWriteLock is created per cache key on
 * first request and kept in a static concurrent map, so every implementer that locks the same key
 * gets the same lock object.
 */
package com.wm.app.b2b.server.ostore;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public interface CacheLock {

	//locks keyed by the cache key
	public static final Map<String,ReentrantReadWriteLock> cacheKeyLocks = new ConcurrentHashMap<>();

	public default Lock getReadLock(String key){
		ReentrantReadWriteLock rwLock = getRWLock(key);
		return rwLock.readLock();
	}
	
	public default Lock getWriteLock(String key){
		ReentrantReadWriteLock rwLock = getRWLock(key);
		return rwLock.writeLock();
	}

	/**
	 * computeIfAbsent creates the entry atomically, so two threads asking for a new key at the
	 * same moment still receive one shared lock.
	 */
	private ReentrantReadWriteLock getRWLock(String key) {
		return cacheKeyLocks.computeIfAbsent(key, k -> new ReentrantReadWriteLock());
	}


}
