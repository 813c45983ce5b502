/*
 * Counts requests by outcome in two sets of atomic counters. The lifetime counters only ever grow,
 * and the interval counters grow in step with them but are zeroed by reset(). Each add method
 * increments both the lifetime and the interval counter for its outcome, so a caller records an
 * outcome once and can read either view. The total is counted on its own, so nothing here forces
 * success, failed and timed-out counts to sum to it.
 */
package com.wm.app.b2b.server.stats.v1;

import java.util.concurrent.atomic.AtomicLong;

public class HybridRequestsStats {
	
	/**
	 * Lifetime counters; no method here clears them, so they keep counting across reset() calls.
	 */
	private AtomicLong totalRequests = new AtomicLong(0);
	private AtomicLong successRequests = new AtomicLong(0);
	private AtomicLong failedRequests = new AtomicLong(0);
	private AtomicLong timedoutRequests = new AtomicLong(0);
	
	// current counts within the interval; cleared by reset()
	private AtomicLong cTotalRequests = new AtomicLong(0);
	private AtomicLong cSuccessRequests = new AtomicLong(0);
	private AtomicLong cFailedRequests = new AtomicLong(0);
	private AtomicLong cTimedoutRequests = new AtomicLong(0);
	
	/**
	 * Package-private, so instances can only be created from within this package.
	 */
	HybridRequestsStats() {
		
	}

	public long getTotalRequests() {
		return totalRequests.get();
	}
	/**
	 * The outcome methods never touch the total, so callers must call this as well as the matching
	 * outcome method.
	 */
	public void addTotalRequests() {
		this.totalRequests.incrementAndGet();
		this.cTotalRequests.incrementAndGet();
	}
	
	public long getFailedRequests() {
		return failedRequests.get();
	}
	public void addFailedRequests() {
		this.failedRequests.incrementAndGet();
		this.cFailedRequests.incrementAndGet();
	}
	
	public long getTimeoutRequests() {
		return timedoutRequests.get();
	}
	public void addTimeoutRequests() {
		this.timedoutRequests.incrementAndGet();
		this.cTimedoutRequests.incrementAndGet();
	}
	
	public long getSuccessRequests() {
		return successRequests.get();
	}
	public void addSucccessRequests() {
		this.successRequests.incrementAndGet();
		this.cSuccessRequests.incrementAndGet();
	}
	
	public long getTotalRequestsWithinInterval() {
		return cTotalRequests.get();
	}
	
	public long getFailedRequestsWithinInterval() {
		return cFailedRequests.get();
	}
	
	public long getTimeoutRequestsWithinInterval() {
		return cTimedoutRequests.get();
	}
	
	public long getSuccessRequestsWithinInterval() {
		return cSuccessRequests.get();
	}
	
	// resets current values
	public void reset() {
		// Each counter is zeroed separately, so a concurrent reader may see some interval counters
		// already cleared and others not yet.
		this.cTotalRequests.set(0);
		this.cSuccessRequests.set(0);
		this.cFailedRequests.set(0);
		this.cTimedoutRequests.set(0);
	}
}
