/*
 * Singleton registry used by the executor: one CircuitBreakerStatistics per service name, created
 * on first request, plus a licence flag set from outside.
 */
package com.talrero.is.circuitbreaker;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Holds the circuit breaker statistics of each service and whether the
 * microservices licence, which the circuit breaker needs, is present.
 */
public class CircuitBreakerManager {
	private static final CircuitBreakerManager instance = new CircuitBreakerManager();

	private volatile boolean microservicesLicensed;
	private final Map<String, CircuitBreakerStatistics> statistics = new ConcurrentHashMap<String, CircuitBreakerStatistics>();

	public static CircuitBreakerManager getInstance() {
		return instance;
	}

	public boolean isMicroservicesLicensed() {
		return microservicesLicensed;
	}

	public void setMicroservicesLicensed(boolean licensed) {
		microservicesLicensed = licensed;
	}

	public CircuitBreakerStatistics getStatistics(String serviceName) {
		// computeIfAbsent on the ConcurrentHashMap creates at most one object per name even when
		// first calls overlap. The executor relies on this because it locks that object. The name
		// is passed to the constructor.
		return statistics.computeIfAbsent(serviceName, CircuitBreakerStatistics::new);
	}

	/**
	 * Returns the live map, not a copy, so entries added later show up in it.
	 */
	public Map<String, CircuitBreakerStatistics> getAllStatistics() {
		return statistics;
	}
}
