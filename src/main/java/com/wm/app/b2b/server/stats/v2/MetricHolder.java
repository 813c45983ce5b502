/*
 * Accumulates one metric's invocation count, total duration, and total request and response sizes
 * in atomic counters, tagged with an origin string and a StatsMonKey. The counters can be added
 * to, set or zeroed. copy() takes a snapshot with fresh counters, so later counting on the
 * original does not change it. reset() clears both the counters and the tags.
 */
package com.wm.app.b2b.server.stats.v2;

import java.util.concurrent.atomic.AtomicLong;

class MetricHolder {
	private AtomicLong count = new AtomicLong();
	private AtomicLong duration = new AtomicLong();
	private AtomicLong reqSize = new AtomicLong();
	private AtomicLong respSize = new AtomicLong();
	
	private String origin = null;
	protected StatsMonKey monKey = null;
	
	public String toString() {
		return String.format("metric->%s|%s|%s(ms)|%s(reqSz)|%s(respSz)|monKey->%s",this.count,this.duration,this.reqSize,this.respSize,this.origin == null ? "" : this.origin, this.monKey);
	}
	
	public MetricHolder copy() {
		// Each counter is read separately, so if other threads update the original meanwhile, the
		// copy may mix values from different moments; origin and monKey are shared references, not
		// duplicated.
		MetricHolder copy = new MetricHolder();
		copy.count = new AtomicLong(this.count.get());
		copy.duration = new AtomicLong(this.duration.get());
		copy.reqSize = new AtomicLong(this.reqSize.get());
		copy.respSize = new AtomicLong(this.respSize.get());
		copy.origin = this.origin;
		copy.monKey = this.monKey;
		
		return copy;
	}
	
	public void reset() {
		this.count.set(0);
		this.duration.set(0);
		this.reqSize.set(0);
		this.respSize.set(0);
		// Reset also drops origin and monKey, so a reused holder has no key until one is assigned
		// again.
		this.origin = null;
		this.monKey = null;
	}
	
	public long incrementCount() {
		return incrementCount(1);
	}
	/**
	 * Accepts any amount, including negative ones, and returns the new total; e.g. a count of 5
	 * plus 3 returns 8.
	 */
	public long incrementCount(long countArg) {
		return this.count.addAndGet(countArg);
	}
	public long decrementCount() {
		return this.count.decrementAndGet();
	}
	public long getCount() {
		return this.count.get();
	}
	
	public void setCount(long countArg) {
		this.count.set(countArg);
	}
	
	/**
	 * Duration and sizes are running sums of the amounts passed; no average is kept, so one must
	 * be derived from these and the count.
	 */
	public long incrementDuration(long durationArg) {
		return this.duration.addAndGet(durationArg);
	}
	public long getDuration() {
		return this.duration.get();
	}
	public void setDuration(long durationArg) {
		this.duration.set(durationArg);
	}
	
	public long incrementRequestSize(long reqSizeArg) {
		return this.reqSize.addAndGet(reqSizeArg);
	}
	public long getRequestSize() {
		return this.reqSize.get();
	}
	public void setRequestSize(long reqSizeArg) {
		this.reqSize.set(reqSizeArg);
	}
	public long incrementResponseSize(long respSizeArg) {
		return this.respSize.addAndGet(respSizeArg);
	}
	public long getResponseSize() {
		return this.respSize.get();
	}
	public void setResponseSize(long respSizeArg) {
		this.respSize.set(respSizeArg);
	}
}
