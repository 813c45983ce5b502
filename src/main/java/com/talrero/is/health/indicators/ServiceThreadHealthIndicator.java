package com.talrero.is.health.indicators;

import com.talrero.is.health.SagHealthIndicator;
import com.talrero.is.health.SagHealthIndicatorException;
import com.wm.app.b2b.server.ThreadManager;
import com.wm.health.ISHealth;
import com.wm.util.JournalLogger;
import com.wm.util.pool.ThreadPool;

import java.util.HashMap;
import java.util.Map;

/**
 * This class fulfills the health check API for Service Threads.  
 * 
 * Properties:
 * <ul>
 * <li><code>threshold</code> - The percentage available threshold in percent. 
 * Default is 10%.</li>
 * </ul>
 */

public class ServiceThreadHealthIndicator extends SagHealthIndicator {
	
	private static String threshold = "10";
	
	/**
	 * Required default no-arg constructor.
	 */
	public ServiceThreadHealthIndicator() {
		super("ServiceThread");
		setProperty("threshold", threshold);
	}
	
	/**
	 * Validates the value is >= 0 and <= 100.
	 *
	 * @param propertyName - The property name to validate.
	 * @param propertyValue - The property value to validate.
	 * @throws SagHealthIndicatorException on validate parse errors.
	 */
	public boolean validateProperty(String propertyName, String propertyValue) throws SagHealthIndicatorException {
		return validatePercentPropertyValue(propertyValue);
	}
	
	/**
	 * Ensures that there is at least <code>threshold</code> percentage of threads 
	 * available before the health check is considered up.
	 * 
	 * @param healthCheckBuilder - The results of the health check are added here.
	 * @throws SagHealthIndicatorException on threshold parse errors.
	 */
	@Override
	public void doHealthCheck(ISHealth.Builder healthCheckBuilder) throws SagHealthIndicatorException {
		ThreadPool pool = ThreadManager.getThreadManagerImpl().getThreadPool();

		int max = pool.getMaxSize();
		int used = pool.used();
		
		//get the percent available threshold
		Double thrshold = Double.parseDouble(getProperty("threshold")) / 100;

		// The threshold fraction times max is truncated toward zero. With threshold 10 and max 75,
		// 0.1 * 75 = 7.5 gives a limit of 7.
		int limit = (int) (thrshold * max);
		
		int available = max - used;
		
		// Available must strictly exceed the limit. With max 75 and used 68, available is 7, which
		// equals the limit, so the check reports down.
		if (available > limit) {
			healthCheckBuilder.up();
		} else {
			healthCheckBuilder.down();
			// The threshold is logged as a fraction (0.1), not as a percent.
			JournalLogger.logWarning(102, 67, new Object[] {false, max, used, thrshold, available}); 
		}
		
		Map<String, Object> threads = new HashMap<String, Object>();
		threads.put("avail", Integer.toString(available));
		threads.put("max", Integer.toString(max));
		// This reports the computed thread count, not the configured percentage.
		threads.put("threshold", Integer.toString(limit));
		threads.put("inUse", Integer.toString(used));
		
		healthCheckBuilder.withDetail(getName(), threads);
	}
}
