/*
 * Caches one value from a supplier and refetches it at most as often as a Guava RateLimiter
 * permits, sharing the current value through an AtomicReference. instance() returns the cached
 * value unless a permit is free, or unless the cache is null while null is not allowed.
 */
package com.wm.util;

import com.google.common.util.concurrent.RateLimiter;

import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Supplier;

public class RateLimitedRefresher<T> {

	private final Supplier<T> payloadProvider;
	private final boolean allowNull;
	private final AtomicReference<T> payload;
	private final RateLimiter rateLimiter;

	/**
	 * Creates a rate limiter with sensible defaults (non-null payload, 1 request per second).
	 */
	public RateLimitedRefresher(Supplier<T> payloadProvider) {
		this(payloadProvider, false, null, 1.0);
	}

	/**
	 * @param payloadProvider		provider of instance
	 * @param allowNull				is instance allowed to be null?
	 * @param initialValue			initial value of the rate limiter
	 * @param updatesPerSecond		allowed calls to {@link #payloadProvider} per second
	 */
	public RateLimitedRefresher(Supplier<T> payloadProvider, boolean allowNull, T initialValue, double updatesPerSecond) {
		this.payloadProvider = payloadProvider;
		this.allowNull = allowNull;
		this.payload = new AtomicReference<>(initialValue);
		this.rateLimiter = RateLimiter.create(updatesPerSecond);
	}

	public T instance() {
		T initialValue = payload.get();

		boolean allowAcquire = rateLimiter.tryAcquire();
		// Despite its name, this is true when the cached value may be returned: null is allowed,
		// or the value is non-null. A null cache with allowNull false forces a fetch even without
		// a permit.
		boolean payloadIsNullButNullIsAllowed = allowNull || initialValue != null;
		if (!allowAcquire && payloadIsNullButNullIsAllowed) {
			return initialValue;
		}

		T nextValue = payloadProvider.get();

		if (!allowNull && nextValue == null) {
			throw new IllegalStateException("null instance not allowed");
		}

		// If another thread stored a value after the read above, that thread's value wins and this
		// fetch is discarded.
		if (payload.compareAndSet(initialValue, nextValue)) {
			return nextValue;
		}

		return payload.get();
	}

}
