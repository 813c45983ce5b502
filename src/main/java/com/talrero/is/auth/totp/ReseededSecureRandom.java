/*
 * Supplies random bytes from a SecureRandom that is swapped for a new instance once more than
 * 10000 calls have been counted.
 */
package com.talrero.is.auth.totp;

import java.security.SecureRandom;
import java.util.concurrent.atomic.AtomicInteger;

public class ReseededSecureRandom {
	private final AtomicInteger count = new AtomicInteger( 0 );
	static private final int MAX_OPERATIONS = 10000;
	private volatile SecureRandom secure = new SecureRandom();

	void nextBytes(byte[] bytes) {
		if (count.incrementAndGet() > MAX_OPERATIONS) {
			synchronized (this) {
				// Threads that waited on the lock see the reset counter here and skip creating
				// another generator.
				if (count.get() > MAX_OPERATIONS) {	// Double check
					// Reseed the secure random
					secure = new SecureRandom();
					count.set(0);
				}
			}
		}
		secure.nextBytes(bytes);
	}
}
