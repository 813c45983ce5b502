package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.User;
import com.wm.security.PasswordUtil;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedException;
import com.wm.util.Strings;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

public class AuthnCacheManager {
	public static final String PROP_AUTHN_CACHE_ENABLED = "watt.server.auth.cache.enabled";
	public static final String PROP_AUTHN_CACHE_CAPACITY = "watt.server.auth.cache.capacity";
	public static final String PROP_AUTHN_CACHE_TIMEOUT = "watt.server.auth.cache.timeout";

	public static final int DEFAULT_CACHE_CAPACITY = 250;
	public static final int DEFAULT_CACHE_TIMEOUT = 300000; // 5 minutes

	public static final int CACHE_SWEEPER_INTERVAL = 60000;

	// the singleton instance
	private static AuthnCacheManager _instance = null;
	private static CacheMonitor _monitor = null;

	private static Object sync = new Object();

	// use ConcurrentHashMap for high concurrency with low contention
	private ConcurrentHashMap<HashKey, AuthnRecord> authnCache = new ConcurrentHashMap<>();
	
	static MessageDigest digest = null;
	/**
	 * These settings are read once, when the class loads; later changes to the properties have no
	 * effect.
	 */
	static boolean cachingEnabled = Config.getBooleanProperty(true, PROP_AUTHN_CACHE_ENABLED);
	static int cacheCapacity = Config.getIntProperty(DEFAULT_CACHE_CAPACITY, PROP_AUTHN_CACHE_CAPACITY);
	static int cacheTimeout = Config.getIntProperty(DEFAULT_CACHE_TIMEOUT, PROP_AUTHN_CACHE_TIMEOUT);

	/**
	 * Returns the singleton instance of the authentication cache
	 * 
	 * @return the cache singleton
	 */
	static public synchronized AuthnCacheManager getInstance() {

		// Synchronized, so concurrent first callers get the one instance and its one monitor thread.
		if (_instance == null) {
			try {
				digest = MessageDigest.getInstance("SHA-256");
			} catch (NoSuchAlgorithmException e) {
				LocalizedException.rethrow(e);
			}

			_instance = new AuthnCacheManager();
			// The sweeper thread is started only when caching is enabled; it is a daemon, so it
			// does not keep the JVM alive.
			if (cachingEnabled) {
				_monitor = new CacheMonitor();
				_monitor.setDaemon(true);
				_monitor.start();
			}
		}
		return _instance;
	}

	/**
	 * Helper method that drops the singleton instance so that Junit tests can
	 * create a fresh one.
	 */
	static void resetForJunitTests() {
		// The monitor thread and the digest are left in place; only the instance reference is
		// cleared.
		_instance = null;
	}

	/**
	 * Method determines if a user is to be cached by evaluating the property
	 * <code>watt.server.auth.cache.enabled</code>.
	 * 
	 * @return boolean
	 */
	static public boolean isCachingEnabled() {
		return cachingEnabled;
	}

	/*
	 * Interrupts the monitor thread
	 */
	public void shutdown() {
		if (_monitor != null) {
			_monitor.interrupt();
		}
	}

	/*
	 * Return the cached user object. Not synchronized so there is no
	 * expensive lock on getting an element.
	 */
	public User getCached(String username, String password) throws NoSuchAlgorithmException {

		// Short circuit if caching is disabled.
		if (!cachingEnabled) {
			return null;
		}

		HashKey key = makeKey(username, password);
		AuthnRecord record = (AuthnRecord) authnCache.get(key);
		if (record == null) {
			return null;
		}
		
		// A hit refreshes the last-access time, which pushes back this entry's expiry.
		record.touch();
		if (JournalLogger.isLogEnabled(12, 7) ){
			JournalLogger.log(9999, 12, 7,
					"AuthnCacheManager returning cached result for user " + record.getAuthenticatedUser().getSourceName());
		}
		return record.getAuthenticatedUser();
	}

	/*
	 * Method to add new instances to the cache.
	 */
	public void cache(String username, String password, User authenticatedUser) throws NoSuchAlgorithmException {

		// Short circuit if no username was given
		if (Strings.isEmpty(username)) {
			return;
		}

		// First remove any previous cache instance for this user
		clearCache(username);

		// Short circuit if caching is not enabled or if we are already at capacity.
		if (cachingEnabled == false || authnCache.size() >= cacheCapacity) {
			return;
		}

		HashKey key = makeKey(username, password);
		AuthnRecord record = new AuthnRecord(username, key, authenticatedUser);
		
		authnCache.put(key, record);
		if (JournalLogger.isLogEnabled(12, 7) ){
			JournalLogger.log(9999, 12, 7,
					"AuthnCacheManager caching record for user " + record.getAuthenticatedUser().getSourceName());
		}
	}

	/*
	 * Method to remove stale entries from the hashmap.
	 */
	public void removeExpiredElements(int cacheTO) {
		Collection<AuthnRecord> values = authnCache.values();
		Iterator<AuthnRecord> iterator = values.iterator();
		AuthnRecord record = null;
		boolean log = JournalLogger.isLogEnabled(12, 7);
		long now = System.currentTimeMillis();
		List<AuthnRecord> purgeList = new ArrayList();
		while (iterator.hasNext()) {
			record = iterator.next();
			// An entry expires once it has gone unused for longer than cacheTO ms; each cache hit
			// calls touch(), so an entry in steady use is never swept.
			if (now > (record.getLastAccessed() + cacheTO)) {
				purgeList.add(record);
			}
		}
		// Candidates are gathered first and removed afterwards by key; a record already removed by
		// another thread yields null and is not logged.
		for(AuthnRecord r :purgeList) {
			AuthnRecord deleted = authnCache.remove(r.getId());
			if(log && deleted != null) {
				JournalLogger.log(9999, 12, 7,
					"AuthnCacheManager removed expired entry for user " + deleted.getUsername());
			}
		}
	}

	public void clearCache(String userName) {
		List<AuthnRecord> purgeList = new ArrayList();
		AuthnRecord record = null;
		Collection<AuthnRecord> values = authnCache.values();
		Iterator<AuthnRecord> iterator = values.iterator();
		while (iterator.hasNext()) {
			record = iterator.next();
			if (record != null && record.getUsername().equals(userName)) {
				purgeList.add(record);
			}
		}
		for(AuthnRecord r : purgeList) {
			AuthnRecord deleted = authnCache.remove(r.getId());
			// clearCache logs every removal without checking the log level, unlike the expiry
			// sweep.
			if(deleted != null) {
				JournalLogger.log(9999, 12, 7,
						"AuthnCacheManager removed entry for user " + deleted.getUsername() + ".");
			}
		}
	}
	
	public void clearAuthenticationCache() {
		authnCache.clear();
	}

	protected HashKey makeKey(String username, String password) throws NoSuchAlgorithmException {
		/*
		 * The key is the username followed by the derived password key, so that the
		 * cleartext password is not kept in the cache.
		 */
		
		HashKey hashKey = null;
		try {
			
			char[] chPwd = null;
			if ( password != null ) {
			     chPwd = password.toCharArray();
			}
			// The password goes through the key derivation with a fixed all-zero 16-byte salt, so
			// the same password always yields the same key and cache lookups can match.
			byte[] pwSecretKey = PasswordUtil.getPasswordKey(chPwd, "UTF8", new byte[128/8]);
			if ( pwSecretKey == null ) {
			     // A null derived key gives a key of the username followed by the text "null".
			     hashKey = new HashKey(username + "null");
			} else {
			     hashKey = new HashKey( username + new String(pwSecretKey));
			}
		} catch(InvalidKeySpecException iks) {
			LocalizedException.rethrow(iks);
		}
		
		return hashKey;
	}

	/***********************************************************************************
	 * Daemon thread that periodically removes expired entries from the cache.
	 * 
	 */
	static class CacheMonitor extends Thread {
		public void run() {
			// The loop ends when the thread is interrupted, for example by shutdown(); any other
			// failure is swallowed so the sweep keeps running every CACHE_SWEEPER_INTERVAL ms.
			while (true && !this.isInterrupted()) {
				try {
					AuthnCacheManager instance = getInstance();
					instance.removeExpiredElements(cacheTimeout);
					Thread.sleep(CACHE_SWEEPER_INTERVAL);
				} catch (InterruptedException e) {
					// The interrupt flag is restored before leaving the loop.
					Thread.currentThread().interrupt();
					break;
				
				} catch (Throwable e) {
				}
			}
		}
	}
	
	/**
	 * Key of an entry in the authentication cache.
	 * 
	 */
	static class HashKey {
		private String sKey = null;
		private byte[] bKey = null;

		public HashKey(String key) {
			if (key == null) {
				throw new IllegalArgumentException("'key' is required");
			}
			sKey = key;
		}

		public HashKey(byte[] key) {
			if (key == null) {
				throw new IllegalArgumentException("'keys' is required");
			}
			bKey = key;
		}

		public int hashCode() {
			if (sKey != null) {
				return sKey.hashCode();
			}
			// This branch uses the array's identity hash, so two byte-array keys holding equal
			// bytes may land in different buckets even though equals() compares contents.
			return bKey.hashCode();
		}

		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}

			if (obj == null) {
				return false;
			}

			if (getClass() != obj.getClass()) {
				return false;
			}
			final HashKey other = (HashKey) obj;

			// When bKey is set, equality compares array contents; otherwise the string keys are
			// compared.
			if (bKey != null) {
				return Arrays.equals(bKey, other.bKey );
			}
			return sKey.equals(other.sKey); 
		}
	}
}
