package com.talrero.is.circuitbreaker;

import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;

import java.time.Instant;
import java.util.concurrent.atomic.AtomicLong;
import java.util.concurrent.atomic.AtomicReference;

/**
 * CircuitBreakerStatistics is a class that holds the statistical data for a circuit breaker service.
 * It maintains the current state, historical information, and error counts for the circuit breaker.
 * 
 * This class provides methods to update and retrieve various metrics such as open time, half-open time,
 * close time, request counts, and error counts. It also handles state transitions and resets when necessary. 
 */
public class CircuitBreakerStatistics {
	
	private String serviceName;
	private AtomicReference<CircuitBreakerState> state = new AtomicReference<CircuitBreakerState>(CircuitBreakerState.CLOSED); 
	private Instant openTime=null;
	private Instant halfOpenTime = null;
	private Instant closeTime=null;
	private AtomicLong openCount = new AtomicLong(0);
	private AtomicLong requestCount = new AtomicLong(0);
	private AtomicLong totalRequestCount = new AtomicLong(0);
	private Exception exception;
	private AtomicLong errorCount = new AtomicLong(0);
	private Instant errorStartTime;
	private Instant errorThresholdTime;

	
	
	public CircuitBreakerStatistics(String serviceName) {
		this.serviceName=serviceName;
	}

	/**
	 * @return the serviceName
	 */
	public String getServiceName() {
		return serviceName;
	}

	/**
	 * @param serviceName the serviceName to set
	 */
	public void setServiceName(String serviceName) {
		this.serviceName = serviceName;
	}

	/**
	 * @return the state
	 */
	public CircuitBreakerState getState() {
		return state.get();
	}

	/**
	 * @param state the state to set
	 */
	public CircuitBreakerState setState(CircuitBreakerState state) {
		// getAndSet swaps the state atomically and hands back the previous one, so only one caller
		// sees a given transition and side effects run once per real change; setting the same
		// state again changes nothing.
		CircuitBreakerState oldState=this.state.getAndSet(state);
		if(!oldState.equals(state)) {
			if(CircuitBreakerState.OPEN.equals(state)) {
				setOpenTime(Instant.now());
				incrementOpenCount();
			}
			else if(CircuitBreakerState.CLOSED.equals(state)) {
				// Reset must run before the close time is stamped; it clears error and request
				// counters and the stored exception, but openCount and totalRequestCount keep
				// accumulating across cycles.
				reset();
				setCloseTime(Instant.now());
			}
			else if(CircuitBreakerState.HALF_OPEN.equals(state)) {
				setHalfOpenTime(Instant.now());
			}
		}
		return oldState;
	}

	/**
	 * @return the openTime
	 */
	public Instant getOpenTime() {
		return openTime;
	}

	/**
	 * @param openTime the openTime to set
	 */
	public void setOpenTime(Instant openTime) {
		this.openTime = openTime;
	}

	/**
	 * @return the halfOpenTime
	 */
	public Instant getHalfOpenTime() {
		return halfOpenTime;
	}

	/**
	 * @param halfOpenTime the halfOpenTime to set
	 */
	public void setHalfOpenTime(Instant halfOpenTime) {
		this.halfOpenTime = halfOpenTime;
	}

	/**
	 * @return the closeTime
	 */
	public Instant getCloseTime() {
		return closeTime;
	}

	/**
	 * @param closeTime the closeTime to set
	 */
	public void setCloseTime(Instant closeTime) {
		this.closeTime = closeTime;
	}

	/**
	 * @return the openCount
	 */
	public long getOpenCount() {
		return openCount.get();
	}

	/**
	 * @param openCount the openCount to set
	 */
	public void setOpenCount(long openCount) {
		this.openCount.set(openCount);
	}
	
	public long incrementOpenCount() {
		return this.openCount.incrementAndGet();
	}

	/**
	 * @return the requestCount
	 */
	public long getRequestCount() {
		return requestCount.get();
	}

	/**
	 * @param requestCount the requestCount to set
	 */
	public void setRequestCount(long requestCount) {
		this.requestCount.set(requestCount);;
	}

	public long incrementRequestCount() {
		// The total is bumped first and is never cleared by reset, so it counts every request over
		// the object's life while requestCount counts only since the last close.
		this.totalRequestCount.incrementAndGet();
		return this.requestCount.incrementAndGet();
	}
	
	public long incrementErrorCount() {
		return this.errorCount.incrementAndGet();
	}
	
	public long getErrorCount() {
		return this.errorCount.get();
	}
	
	public void setErrorStartTime(Instant startTime, long threshold) {
		this.errorStartTime = startTime;
		// The threshold is in seconds: a start of 10:00:00 with threshold 30 gives a threshold
		// time of 10:00:30. startTime must not be null.
		this.errorThresholdTime = errorStartTime.plusSeconds(threshold);
	}
	
	public Instant getErrorStartTime() {
		return this.errorStartTime;
	}
	
	public Instant getErrorThresholdTime() {
		return this.errorThresholdTime;
	}
	
	public Exception getException() {
		return this.exception;
	}
	
	public void setException(Exception ex) {
		this.exception = ex;
	}
	
	/**
	 * Reset the circuit breaker statistics
	 */
	public void reset() {
		this.errorCount.set(0);
		this.requestCount.set(0);
		this.errorStartTime = null;
		this.errorThresholdTime = null;
		this.exception = null;
	}
	
	
	/**
	 * Unlike reset, this leaves requestCount and the stored exception untouched, so only the error
	 * window restarts.
	 */
	public void resetErrorCount() {
		this.errorCount.set(0);
		this.errorStartTime = null;
		this.errorThresholdTime = null;
	}

	/**
	 * @return the statistics data as IData
	 */
	public IData getAsIData() {
		IDataMap dataMap = new IDataMap();
		dataMap.put("serviceName", serviceName);
		// A null state is reported as closed, so callers always get a state string.
		dataMap.put("state",state.get()!=null ? state.get().getStateTypeAsString() : CircuitBreakerState.CLOSED.getStateTypeAsString());
		// Unset times come out as an empty string for the formatted field and 0 for the epoch
		// field.
		dataMap.put("circuitOpenTime",openTime!=null?Statistics.toDate(openTime.toEpochMilli()):"");
		dataMap.put("circuitOpenTimeEpoch",openTime!=null?openTime.toEpochMilli():0);
		dataMap.put("circuitHalfOpenTime",halfOpenTime!=null?Statistics.toDate(halfOpenTime.toEpochMilli()):"");
		dataMap.put("circuitHalfOpenTimeEpoch",halfOpenTime!=null?halfOpenTime.toEpochMilli():0);
		dataMap.put("circuitClosedTime",closeTime!=null?Statistics.toDate(closeTime.toEpochMilli()):"");
		dataMap.put("circuitClosedTimeEpoch",closeTime!=null?closeTime.toEpochMilli():0);
		dataMap.put("circuitOpenCount",openCount!=null?Statistics.toLong(openCount.get()):"");
		dataMap.put("requestCount",requestCount!=null?Statistics.toLong(requestCount.get()):"");
		
		return dataMap.getIData();
	}
}
