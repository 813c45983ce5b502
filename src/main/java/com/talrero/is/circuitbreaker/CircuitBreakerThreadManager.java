package com.talrero.is.circuitbreaker;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ThreadManagerImpl;
import com.wm.control.ControlException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * CircuitBreakerThreadManager.java This class manages a thread pool specifically for handling circuit breaker execution in a
 * feature. It creates and manages threads separate from normal webMethods processing threads to avoid impacting the core
 * service execution.
 * 
 */
public class CircuitBreakerThreadManager {
	private Map<String, ThreadManagerImpl> circuitBreakerPools;
	private static ThreadManagerImpl globalCBThreadMgr = new ThreadManagerImpl();
	private static CircuitBreakerThreadManager circuitBreakerThreadManager;

	/**
	 * Lazy singleton with double-checked locking. The field is not volatile.
	 */
	public static CircuitBreakerThreadManager getInstance() {
		if (circuitBreakerThreadManager == null) {
			synchronized (CircuitBreakerThreadManager.class) {
				if (circuitBreakerThreadManager == null)
					circuitBreakerThreadManager = new CircuitBreakerThreadManager();
			}
		}
		return circuitBreakerThreadManager;
	}

	/**
	 * Constructs the CircuitBreakerThreadManager and initializes thread manager with server configured minimum and maximum
	 * threads for circuit breaker
	 * 
	 */
	public CircuitBreakerThreadManager() {
		int tPoolMax = 0;
		int tPoolMin = 0;
		try {
			// Unset properties fall back to 10 and 75; a value that is not a number also drops
			// both back to those defaults, even if only one was bad.
			tPoolMin = Integer.parseInt(System.getProperty("watt.server.circuitBreaker.threadPoolMin", "10"));
			tPoolMax = Integer.parseInt(System.getProperty("watt.server.circuitBreaker.threadPoolMax", "75"));
		} catch (Exception e) {
			tPoolMin = Integer.parseInt("10");
			tPoolMax = Integer.parseInt("75");
		}
		// The values actually used are written back into the server config, so what config shows
		// matches the pool size.
		Config.setProperty("watt.server.circuitBreaker.threadPoolMin", String.valueOf(tPoolMin));
		Config.setProperty("watt.server.circuitBreaker.threadPoolMax", String.valueOf(tPoolMax));
		globalCBThreadMgr.init(tPoolMin, tPoolMax);
		circuitBreakerPools = new ConcurrentHashMap<String, ThreadManagerImpl>();
	}

	/**
	 * Gets global circuit breaker thread pool.
	 * 
	 * @return the global circuit breaker thread pool
	 */
	public ThreadManagerImpl getThreadPool() {
		return globalCBThreadMgr;
	}

	/**
	 * To run a service thread with a specific timeout value within the global circuit breaker thread pool.
	 *
	 * @param svc           The service to be executed
	 * @param input         Input document for the service
	 * @param time          Timeout value in seconds
	 * @param serviceThread The service thread to run
	 * @return The job ID of the submitted thread
	 * @throws ISRuntimeException If there is an error submitting the thread
	 */
	public String executeService(NSName svc, IData input, long time, CircuitBreakerThread serviceThread) throws ISRuntimeException {
		serviceThread.init(svc, InvokeState.getCurrentSession(), input);
		// The timeout is given in seconds and converted to milliseconds: 30 becomes 30000. Threads
		// always go to the global pool here, not a per-service one.
		return getThreadPool().runTarget(serviceThread, (time * 1000));
	}

	/**
	 * Retrieves a service-specific thread pool.
	 * 
	 * @param cbName The service name for which to retrieve the thread pool
	 * 
	 * @return The thread pool for the specified service, or the global pool if no service-specific pool exists
	 */
	public ThreadManagerImpl getThreadPool(String cbName) {
		ThreadManagerImpl threadPool = circuitBreakerPools.get(cbName);
		// Unknown names fall back to the global pool, so stepUp and stepDown on an unregistered
		// name resize the global pool.
		if (threadPool != null) {
			return threadPool;
		} else {
			return globalCBThreadMgr;
		}
	}

	/**
	 * Creates and registers a new service-specific thread pool.
	 * 
	 * @param cbName     The service name identifier for the thread pool
	 * @param minThreads Minimum number of threads in the pool
	 * @param maxThreads Maximum number of threads in the pool
	 */
	public void addThreadPool(String cbName, int minThreads, int maxThreads) {
		ThreadManagerImpl threadPool = new ThreadManagerImpl();
		// putIfAbsent keeps the first pool registered under a name; a duplicate call leaves the
		// existing pool and its sizes unchanged, and the new pool is never initialised.
		if (circuitBreakerPools.putIfAbsent(cbName, threadPool) == null) {
			threadPool.init(minThreads, maxThreads);
		}
	}

	/**
	 * Removes and destroys a service's thread pool.
	 * 
	 * @param cbName The service name identifier for the thread pool
	 */
	public void removeThreadPool(String cbName) {
		ThreadManagerImpl threadPool = circuitBreakerPools.remove(cbName);
		if (threadPool != null) {
			// Threads are released only after the pool leaves the map, so later lookups fall back
			// to the global pool.
			threadPool.getThreadPool().releaseAll();
		}
	}

	/**
	 * Increases the number of threads in a service's thread pool.
	 * 
	 * @param cbName The service name identifier for the thread pool
	 * @param units  Number of threads to add
	 * @throws ControlException If the operation fails
	 */
	public void stepUp(String cbName, int units) throws ControlException {
		ThreadManagerImpl threadPool = getThreadPool(cbName);
		threadPool.stepUp(units);
	}

	/**
	 * Increases the number of threads in the global thread pool.
	 * 
	 * @param units Number of threads to add
	 * @throws ControlException If the operation fails
	 */
	public void stepUp(int units) throws ControlException {
		globalCBThreadMgr.stepUp(units);
	}

	/**
	 * Decreases the number of threads in a service's thread pool.
	 * 
	 * @param cbName The service name identifier for the thread pool
	 * @param units  Number of threads to remove
	 * @throws ControlException If the operation fails
	 */
	public void stepDown(String cbName, int units) throws ControlException {
		ThreadManagerImpl threadPool = getThreadPool(cbName);
		threadPool.stepDown(units);
	}

	/**
	 * Decreases the number of threads in the global thread pool.
	 * 
	 * @param units Number of threads to remove
	 * @throws ControlException If the operation fails
	 */
	public void stepDown(int units) throws ControlException {
		globalCBThreadMgr.stepDown(units);
	}

	/**
	 * Retrieves a server thread from the global pool.
	 * 
	 * @param jobId The job ID of the thread
	 * 
	 * @return The thread associated with the job ID, or null if none found
	 */
	public Thread getServerThread(String jobId) {
		// Only the global pool is searched; threads in per-service pools are not found here.
		return globalCBThreadMgr.getThread(jobId);
	}
}
