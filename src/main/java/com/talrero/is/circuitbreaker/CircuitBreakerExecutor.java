/*
 * Wraps each service call in a per-service state machine whose state lives in the statistics
 * object shared through CircuitBreakerManager. invoke reads the three limits from server config on
 * every call and checks or moves the state while holding that object's lock. It calls run outside
 * the lock, then records success or failure under the lock again. Holding the lock only around
 * state changes lets calls to the same service run at the same time while their state updates stay
 * consistent.
 */
package com.talrero.is.circuitbreaker;

import com.talrero.is.resources.CircuitBreakerResourceBundle;
import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ServiceException;
import com.wm.data.IData;
import com.wm.util.Config;

import java.time.Instant;

/**
 * Runs a service through its circuit breaker, on a circuit breaker thread
 * within the node's timeout. A closed circuit lets calls through and counts
 * failures (a run past the timeout is one);
 * watt.server.circuitBreaker.failureThreshold failures within failurePeriod
 * seconds open it. An open circuit refuses calls until resetPeriod seconds
 * have passed; then one trial call runs (half-open): success closes the
 * circuit, failure opens it again.
 */
public class CircuitBreakerExecutor {
	private static final CircuitBreakerExecutor instance = new CircuitBreakerExecutor();

	public static CircuitBreakerExecutor getInstance() {
		return instance;
	}

	public IData invoke(BaseService se, IData pipeline) throws Exception {
		// Statistics are keyed by the service's full namespace name, so all callers of one service
		// share one object and one lock.
		CircuitBreakerStatistics stats = CircuitBreakerManager.getInstance().getStatistics(se.getNSName().getFullName());
		long threshold = Config.getIntProperty(5, "watt.server.circuitBreaker.failureThreshold");
		long period = Config.getIntProperty(60, "watt.server.circuitBreaker.failurePeriod");
		long reset = Config.getIntProperty(300, "watt.server.circuitBreaker.resetPeriod");
		synchronized (stats) {
			if (stats.getState() == CircuitBreakerState.OPEN) {
				// For example, if the circuit opened at 12:00:00 with the default reset of 300,
				// calls before 12:05:00 are refused without running the service; the first call
				// after that moves the state to HALF_OPEN.
				if (Instant.now().isBefore(stats.getOpenTime().plusSeconds(reset)))
					throw new ServiceException("The circuit of service " + se.getNSName().getFullName() + " is open");
				stats.setState(CircuitBreakerState.HALF_OPEN);
			}
			stats.incrementRequestCount();
		}
		try {
			IData out = run(se, pipeline);
			synchronized (stats) {
				if (stats.getState() == CircuitBreakerState.HALF_OPEN)
					stats.setState(CircuitBreakerState.CLOSED);
			}
			return out;
		} catch (Exception e) {
			synchronized (stats) {
				stats.setException(e);
				Instant now = Instant.now();
				if (stats.getState() == CircuitBreakerState.HALF_OPEN) {
					stats.setState(CircuitBreakerState.OPEN);
				} else {
					// A new failure window starts on the first recorded failure or once the
					// previous window has ended. With the defaults, five failures within 60
					// seconds of the window start open the circuit; failures spread further apart
					// keep restarting the count.
					if (stats.getErrorStartTime() == null || now.isAfter(stats.getErrorThresholdTime())) {
						stats.resetErrorCount();
						stats.setErrorStartTime(now, period);
					}
					if (stats.incrementErrorCount() >= threshold)
						stats.setState(CircuitBreakerState.OPEN);
				}
			}
			// The service's own exception is rethrown after it is recorded, so callers see the
			// original failure and not a circuit error.
			throw e;
		}
	}

	/**
	 * Runs the service on a circuit breaker thread, waiting the node's circuit breaker timeout
	 * (seconds, 0 for no limit) for it: a run past the timeout fails.
	 */
	private IData run(BaseService se, IData pipeline) throws Exception {
		long timeout = se.getCircuitBreakerTimeout();
		CircuitBreakerThread thread = new CircuitBreakerThread();
		CircuitBreakerThreadManager.getInstance().executeService(se.getNSName(), pipeline, timeout, thread);
		// The timeout is in seconds but await takes milliseconds, so 10 becomes 10000. A timeout
		// of 0 or less skips the wait and goes straight to getIData. The ServiceException thrown
		// here reaches invoke's catch block and counts as a failure.
		if (timeout > 0 && !thread.await(timeout * 1000)) {
			throw new ServiceException(CircuitBreakerResourceBundle.class, String.valueOf(
					CircuitBreakerResourceBundle.CIRCUIT_BREAKER_INVOKING_SERVICE_TIMEOUT_ERROR), "", se.getNSName().getFullName());
		}
		return thread.getIData();
	}
}
