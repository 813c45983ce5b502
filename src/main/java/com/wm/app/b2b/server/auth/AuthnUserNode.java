package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.User;

import java.sql.Timestamp;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Class Represents a node in CacheManager
 * 
 *
 */
public class AuthnUserNode {
	/* Holds the number of active sessions for this authenticated user */
	AtomicInteger activeSessions = new AtomicInteger(0);
	/* Holds the last time the user was used */
	long lastUsedTime;
	/* Holds the user object */
	User user;

	/**
	 * A new node starts with one active session and the current time as its last use.
	 */
	public AuthnUserNode(User user) {
		this.user = user;
		/* Incrementing since we are creating a new user */
		activeSessions.addAndGet(1);
		lastUsedTime = System.currentTimeMillis();
	}

	public void incrementActiveSessions() {
		activeSessions.incrementAndGet();
	}

	/**
	 * Return the number of sessions left
	 * 
	 * @return the number of active sessions after decrementing
	 */
	public int decrementActiveSessions() {
		// This returns the count left after the decrement; callers can treat zero as the point
		// where the last session is gone.
		return activeSessions.decrementAndGet();
	}

	public long getLastUsedTime() {
		return lastUsedTime;
	}

	public String toString() {
		return "User: " + user.toString() + ", Count: " + activeSessions.get() + ", Last used time : "
				+ new Timestamp(lastUsedTime);
	}

	public void setUser(User user) {
		this.user = user;
	}

	public User getUser() {
		return user;
	}

	/**
	 * The last-use time is stamped with the current time; it cannot be set to any other value.
	 */
	public void setLastUsedTime() {
		this.lastUsedTime = System.currentTimeMillis();
	}
}
