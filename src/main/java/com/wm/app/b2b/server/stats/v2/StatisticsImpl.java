package com.wm.app.b2b.server.stats.v2;

import com.talrero.is.monitor.api.API;
import com.talrero.is.monitor.api.ApiCategory;
import com.talrero.is.monitor.api.IMonitorEvent;
import com.talrero.is.monitor.api.IMonitorEventList;
import com.talrero.is.monitor.api.StorageException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.LicenseManager;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.cache.config.CacheManagerConfig;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.stats.IServiceStatus;
import com.wm.app.b2b.server.stats.IStatisticsCollector;
import com.wm.app.b2b.server.stats.Metric;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSService;
import com.wm.util.JournalLogger;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * <h3>StatisticsIF v2 implementation.</h3>
 * <p>
 * This keeps track of all the counters for v2 monitoring.
 * <p>
 */
public final class StatisticsImpl implements IStatisticsCollector {
	/** Stateful flag index */
	private static int STATEFUL = 0;
	/** Stateless flag index */
	private static int STATELESS = 1;

	/** Single instance */
	private static StatisticsImpl me = null;

	/** stats collection */
	private ConcurrentHashMap<String, MetricHolder> metrics = null;

	/** Last exception caught */
	private Throwable lastExc = null;

	/** Server startup time */
	private long startupTS = 0L;

	/**
	 * Private constructor for the singleton
	 */
	private StatisticsImpl() {

	}

	/**
	 * For unit tests only......
	 * 
	 * @return new Handler
	 */
	static StatisticsImpl createForUnitTest() {
		return new StatisticsImpl(); /* NOSONAR */
	}

	/**
	 * Called when stats start-up
	 */
	@Override
	public boolean init() {
		return true;
	}

	/**
	 * Called when Stats spin down
	 */
	@Override
	public boolean destroy() {
		return true;
	}

	/**
	 * Request an instance
	 * 
	 * @return a reference to me.
	 */
	public static synchronized StatisticsImpl get() {
		if (me == null) {
			me = new StatisticsImpl();
		}

		return me;
	}

	/**
	 * Reinitialized the singleton.
	 */
	static synchronized void reset() {
		me = null;
	}

	/**
	 * Fetch the metrics collection and create on demand.
	 * 
	 * @return the live collection
	 */
	ConcurrentHashMap<String, MetricHolder> getMetrics() {
		if (metrics == null) {
			// Double-checked lazy creation that locks on StatsMonKey.class. The metrics field is
			// not volatile.
			synchronized (StatsMonKey.class) {
				if (metrics == null) {
					metrics = new ConcurrentHashMap<String, MetricHolder>();
				}
			}
		}

		return metrics;
	}

	/**
	 * Fetch the metric for a given key or create on demand.
	 * 
	 * @param key
	 * @return the current metric
	 */
	public MetricHolder getMetric(String key) {
		MetricHolder mh = new MetricHolder();
		// putIfAbsent makes concurrent callers for one key share a single holder. monKey is set
		// only by the caller whose holder was inserted.
		MetricHolder holder = getMetrics().putIfAbsent(key, mh);
		if (holder == null) {
			mh.monKey = StatsMonKey.valueOf(key);
			holder = mh;
		}

		return holder;
	}

	/**
	 * Get all of the current keys in the collection.
	 * 
	 * @return the keys in the collection
	 */
	String[] getKeys() {
		return getMetrics().keySet().toArray(new String[0]);
	}

	/**
	 * Get keys that match a given status.
	 * 
	 * @param status
	 * @return
	 */
	String[] getKeysForStatus(char status) {
		Set<String> matches = new HashSet<String>();
		for (String key : getKeys()) {
			if (status == StatsMonKey.valueOf(key).getStatus()) {
				matches.add(key);
			}
		}

		return matches.toArray(new String[0]);
	}

	/**
	 * Get all of the keys that lead with the service name.
	 * 
	 * @param svc
	 * @return
	 */
	String[] getKeysForService(NSService svc) {
		Set<String> matches = new HashSet<String>();

		String fullName = null;
		if (svc != null && svc.getNSName() != null) {
			fullName = svc.getNSName().getFullName();
		} else {
			// A null service or name is matched as "Unknown".
			fullName = "Unknown";
		}

		for (String key : getKeys()) {
			if (fullName.equals(StatsMonKey.valueOf(key).getNsName())) {
				matches.add(key);
			}
		}

		return matches.toArray(new String[0]);
	}

	/**
	 * Get all of the keys that lead with the service name.
	 * 
	 * @param nsName
	 * @return
	 */
	String[] getKeysForNsName(NSName nsName) {
		Set<String> matches = new HashSet<String>();

		String fullName = null;
		if (nsName != null && nsName.getFullName() != null) {
			fullName = nsName.getFullName();
		} else {
			fullName = "Unknown";
		}

		for (String key : getKeys()) {
			if (fullName.equals(StatsMonKey.valueOf(key).getNsName())) {
				matches.add(key);
			}
		}

		return matches.toArray(new String[0]);
	}

	/**
	 * Get all of the keys that lead with the service name and carry the given
	 * code.
	 * 
	 * @param nsName
	 * @param code
	 * @return
	 */
	String[] getKeysForNsName(NSName nsName, int code) {
		Set<String> matches = new HashSet<String>();

		String fullName = null;
		if (nsName != null && nsName.getFullName() != null) {
			fullName = nsName.getFullName();
		} else {
			fullName = "Unknown";
		}

		StatsMonKey monKey = null;
		for (String key : getKeys()) {
			monKey = StatsMonKey.valueOf(key);
			if (monKey.getCode() == code) {
				if (fullName.equals(monKey.getNsName())) {
					matches.add(key);
				}
			}
		}

		return matches.toArray(new String[0]);
	}

	/**
	 * Get keys that match a given return code.
	 * 
	 * @param code
	 * @return
	 */
	String[] getKeysForCode(int code) {
		Set<String> matches = new HashSet<String>();
		for (String key : getKeys()) {
			if (code == StatsMonKey.valueOf(key).getCode()) {
				matches.add(key);
			}
		}

		return matches.toArray(new String[0]);
	}

	/**
	 * Get keys that match a given API category.
	 * 
	 * @param apiCat
	 * @return
	 */
	String[] getKeysForApi(String apiCat) {
		// A null category is matched as "Unknown". After this, apiCat is never null.
		if (apiCat == null) {
			apiCat = "Unknown";
		}

		Set<String> matches = new HashSet<String>();
		if (apiCat != null) {
			for (String key : getKeys()) {
				if (apiCat.equals(StatsMonKey.valueOf(key).getApiCat())) {
					matches.add(key);
				}
			}
		}

		return matches.toArray(new String[0]);
	}

	/**
	 * Get the cooresponding holder for the metric key.
	 * 
	 * @param key
	 * @return metrics value
	 */
	MetricHolder getHolder(String key) {
		return getMetric(key);
	}

	/**
	 * Tally up the available holders for easy consumption.
	 * 
	 * @param keys
	 * @return metrics summery
	 */
	MetricHolder tallyHolders(String[] keys) {
		// For null or empty keys, the result is an empty holder.
		MetricHolder holder = new MetricHolder();

		// short cuircuit
		if (keys != null && keys.length > 0) {
			MetricHolder mh = null;
			long duration = 0L;
			long reqSize = 0L;
			long respSize = 0L;
			long count = 0L;
			for (String key : keys) {
				// getHolder creates a missing key on demand, so every key passed here ends up in
				// the collection.
				mh = getHolder(key);
				if (mh != null) {
					duration += mh.getDuration();
					reqSize += mh.getRequestSize();
					respSize += mh.getResponseSize();
					count += mh.getCount();
				}
			}

			holder.setCount(count);
			holder.setRequestSize(reqSize);
			holder.setResponseSize(respSize);
			holder.setDuration(duration);
		}

		return holder;
	}

	/**
	 * Count a service error.
	 */
	@Override
	public void addServiceError(NSService svc) {
		// short curcuit
		if (API.get().isEnabled()) {
			StatsMonKey monKey = StatsMonKey.valueOf(svc);
			// Errors are stored under code -1 with status 'N'. getNumServiceErrors adds up the
			// code -1 keys for the service name.
			String key = monKey.setCode(-1).setStatus('N').toKey();
			MetricHolder holder = getMetric(key);
			holder.incrementCount();
		}
	}

	/**
	 * Tally up the counts recorded for a given service name.
	 */
	@Override
	public long getNumServiceErrors(NSName se) {
		long total = 0L;

		// short circuit
		if (API.get().isEnabled()) {
			String[] keys = getKeysForNsName(se, -1);
			for (String key : keys) {
				MetricHolder holder = getMetrics().get(key);
				if (holder != null) {
					total += holder.getCount();
				}
			}
		}

		return total;
	}

	/**
	 * Increment the count for transient failures.
	 */
	@Override
	public void addTransientError(NSService svc) {
		// short curcuit
		if (API.get().isEnabled()) {
			StatsMonKey monKey = StatsMonKey.valueOf(svc);
			// Transient errors use code -111 and retries use code -112, so they can be counted
			// separately by code.
			String key = monKey.setCode(-111).setStatus('N').toKey();
			MetricHolder holder = getMetric(key);
			holder.incrementCount();
		}
	}

	/**
	 * Tally up the total transient errors for a given service name.
	 */
	@Override
	public long getNumTransientErrors(NSName se) {
		long total = 0L;

		// short circuit
		if (API.get().isEnabled()) {
			String[] keys = getKeysForNsName(se, -111);
			for (String key : keys) {
				MetricHolder holder = getMetrics().get(key);
				if (holder != null) {
					total += holder.getCount();
				}
			}
		}

		return total;
	}

	/**
	 * Increment the retry count for a service.
	 */
	@Override
	public void addServiceRetries(NSService svc) {
		// short curcuit
		if (API.get().isEnabled()) {
			StatsMonKey monKey = StatsMonKey.valueOf(svc);
			String key = monKey.setCode(-112).setStatus('U').toKey();
			MetricHolder holder = getMetric(key);
			holder.incrementCount(1L);
		}
	}

	/**
	 * Tally up the retries for a given service name.
	 */
	@Override
	public long getNumServiceRetries(NSName se) {
		long total = 0L;

		// short circuit
		if (API.get().isEnabled()) {
			String[] keys = getKeysForNsName(se, -112);
			for (String key : keys) {
				MetricHolder holder = getMetrics().get(key);
				if (holder != null) {
					total += holder.getCount();
				}
			}
		}

		return total;
	}

	/**
	 * Count the service as in flight and return the start time.
	 */
	@Override
	public long startInvoke(NSService svc) {
		// short curcuit
		if (API.get().isEnabled()) {
			StatsMonKey monKey = StatsMonKey.valueOf(svc, InvokeState.getCurrentState());
			// Code -113 with status 'U' marks an invocation as in flight. endInvoke and
			// isServiceInFlight look for the same pair.
			String key = monKey.setCode(-113).setStatus('U').toKey();
			MetricHolder holder = getMetric(key);
			holder.incrementCount();

			if (Statistics.debug) {
				JournalLogger.logDebugPlus(4, 9999, 109, String.format("startInvoke: %s = %s", key, holder));
			}
		}

		// play it safe
		return System.currentTimeMillis();
	}

	/**
	 * Record the end of a service invocation and return the end time.
	 */
	@Override
	public long endInvoke(NSService svc, long start, IServiceStatus status) {
		long now = 0L;

		// short curcuit
		if (API.get().isEnabled()) {
			long cnt = 0L;
			long duration = System.currentTimeMillis() - start;

			StatsMonKey currentMonKey = StatsMonKey.valueOf(svc, InvokeState.getCurrentState());
			ProtocolInfoIf protoIf = InvokeState.getCurrentState().getProtocolInfoIf();
			if (protoIf != null) {
				// The api category and origin are cleared on the protocol info before the
				// in-flight and result keys are built, so they do not carry over to later work on
				// the same protocol info.
				protoIf.setProtocolProperty("apicat", null);
				protoIf.setProtocolProperty("origin", null);
			}

			String inflightKey = currentMonKey.setCode(-113).setStatus('U').toKey();
			MetricHolder inflightHolder = getMetric(inflightKey);
			// Each startInvoke adds one to the in-flight row (code -113, status 'U'), and this
			// takes it away. The row is removed once it reaches zero, so getInFlightServices only
			// sees services that are still running.
			cnt = inflightHolder.decrementCount();
			if (cnt == 0L) {
				getMetrics().remove(inflightKey);
			} else if (cnt < 0L) {
				JournalLogger.logDebugPlus(4, 5, 109);
				inflightHolder.setCount(0L);
				getMetrics().remove(inflightKey);
			}

			char chStatus = 'U';
			// When no status is given, the row keeps code -110 and status 'U'.
			int code = -110;
			if (status != null) {
				code = status.getStatus();
				if (status.getThrownException() != null) {
					code = -1;
				}
				
				// An api category that is null or not an ApiCategory constant name takes the
				// default branch.
				switch (String.valueOf(currentMonKey.getApiCat())) {
				case "API_SOAP":
				case "SERVICE_HTTP":
				case "SERVICE_FLOW":
				case "API_REST":
				case "API_JSON":
				case "API_ODATA":
				case "API_WEBSOCKET":
				case "API_GRAPHQL":
					// For these categories, the service codes 0 and 1 are mapped to 200 and a
					// thrown exception to 500. The status is then 'Y' only for codes 100 to 399;
					// for example, 404 gives 'N'.
					if (code == 1 || code == 0) {
						code = 200;
						chStatus = 'Y';
					} else if (code == -1) {
						code = 500;
					}

					if (code > 99 && code < 400) {
						chStatus = 'Y';
					} else {
						chStatus = 'N';
					}
					break;
				default:
					// For any other category the code collapses to 1 for success (0 or 1) and to
					// -1 for everything else.
					if (code == 0 || code == 1) {
						code = 1;
						chStatus = 'Y';
					} else {
						code = -1;
						chStatus = 'N';
					}
					break;
				}
			}

			String endInvokeKey = currentMonKey.setCode(code).setStatus(chStatus).toKey();
			MetricHolder holderToUpdate = getMetric(endInvokeKey);
			if (holderToUpdate != null) {
				holderToUpdate.incrementCount();
				holderToUpdate.incrementDuration(duration);
			}

			// play it safe
			now = System.currentTimeMillis();

			if (Statistics.debug) {
				JournalLogger.logDebugPlus(4, 9999, 109,
						String.format(
								"endInvoke: %s = %s. original statusCode = %s, mapped statusCode = %s",
								endInvokeKey, holderToUpdate, (status == null ? -110 : status.getStatus()), code));
			}
		}

		// When monitoring is disabled, now is still 0, so the current time is read here instead.
		if (now == 0L) {
			now = System.currentTimeMillis();
		}

		return now;
	}

	/**
	 * Record the end of a service invocation and return the end time.
	 */
	@Override
	public long endInvoke(NSService svc, long start, int code, char status, long reqSize, long respSize) {
		Metric metric = new Metric();
		metric.svc = svc;
		metric.start = start;
		metric.code = code;
		metric.status = status;
		metric.reqSize = reqSize;
		metric.respSize = respSize;
		// The duration is measured here, at the moment the end is recorded.
		metric.duration = System.currentTimeMillis() - metric.start; // play it safe

		return endInvoke(svc, metric);
	}

	/**
	 * Record the end of a service invocation and return the end time.
	 * 
	 * @param svc
	 * @param metric
	 * @return
	 */
	@Override
	public long endInvoke(NSService svc, Metric metric) {
		long now = 0L;

		// short curcuit
		if (API.get().isEnabled()) {

			long cnt = 0L;
			StatsMonKey currentMonKey = StatsMonKey.valueOf(svc, InvokeState.getCurrentState());

			// Take the invocation off the in-flight counters
			String inflightKey = currentMonKey.setCode(-113).setStatus('U').toKey();
			MetricHolder inflightHolder = getMetric(inflightKey);
			cnt = inflightHolder.decrementCount();
			// If the decrement goes below zero, the whole in-flight holder is reset. Otherwise its
			// size and duration totals are lowered by this call's values and clamped at zero.
			if (cnt < 0L) {
				inflightHolder.reset();
			} else {
				if (metric.reqSize > 0L) {
					long reqSizeCnt = inflightHolder.incrementRequestSize(-metric.reqSize);
					if (reqSizeCnt < 0L) {
						inflightHolder.setRequestSize(0);
					}
				}

				if (metric.respSize > 0L) {
					long respSizeCnt = inflightHolder.incrementResponseSize(-metric.respSize);
					if (respSizeCnt < 0L) {
						inflightHolder.setResponseSize(0);
					}
				}

				if (metric.duration > 0L) {
					long durationCnt = inflightHolder.incrementDuration(-metric.duration);
					if (durationCnt < 0L) {
						inflightHolder.setDuration(0);
					}
				}
			}
			if (cnt <= 0L) {
				getMetrics().remove(inflightKey);
			}

			// The result row key includes method, exec path and stateful flag, so calls that
			// differ in any of these are counted separately.
			String endInvokeKey = currentMonKey.setCode(metric.code).setStatus(metric.status).setMethod(metric.method)
					.setExecPath(metric.execPath).setStateful(metric.stateful).toKey();
			MetricHolder holderToUpdate = getMetric(endInvokeKey);
			if (holderToUpdate != null) {
				holderToUpdate.incrementCount();
				holderToUpdate.incrementDuration(metric.duration);
				holderToUpdate.incrementRequestSize(metric.reqSize);
				holderToUpdate.incrementResponseSize(metric.respSize);
			}

			// play it safe
			now = System.currentTimeMillis();

			if (Statistics.debug) {
				JournalLogger.logDebugPlus(4, 9999, 109,
						String.format("endInvoke: %s = %s", endInvokeKey, holderToUpdate));
			}
		}

		if (now == 0L) {
			now = System.currentTimeMillis();
		}

		return now;
	}

	/**
	 * @param monKey
	 * @param code
	 * @param status
	 * @param duration
	 * @param stateful
	 * @param reqSize
	 * @param respSize
	 */
	@Override
	public void updateInvokeStatus(StatsMonKey monKey, int code, char status, long duration, boolean stateful,
			long reqSize, long respSize) {
		Metric metric = new Metric();
		metric.code = code;
		metric.status = status;
		metric.reqSize = reqSize;
		metric.respSize = respSize;
		metric.duration = duration;
		metric.stateful = stateful;

		updateInvokeStatus(monKey, metric);
	}

	/**
	 * @param monKey
	 * @param metric
	 */
	@Override
	public void updateInvokeStatus(StatsMonKey monKey, Metric metric) {
		// short curcuit
		if (API.get().isEnabled()) {
			String key = null;
			MetricHolder holder = null;

			if (monKey == null) {
				monKey = StatsMonKey.valueOf(null, InvokeState.getCurrentState());
			}

			key = monKey.setCode(metric.code).setStatus(metric.status).setMethod(metric.method)
					.setExecPath(metric.execPath).setStateful(metric.stateful).toKey();
			holder = getMetric(key);
			if (holder != null) {
				holder.incrementCount();
				holder.incrementRequestSize(metric.reqSize);
				holder.incrementResponseSize(metric.respSize);
				holder.incrementDuration(metric.duration);
			}
		}
	}

	@Override
	public void startServiceThreadCount(NSService svc) {
		/* Not used in V2 Stats */}

	@Override
	public void endServiceThreadCount(NSService svc, long start) {
		/* Not used in V2 Stats */}

	@Override
	public void addInFlightServiceCount(NSName svcName) {
		/* Not used in V2 Stats */}
	
	@Override
	public void decrementInFlightServiceCount(NSName svcName) {
		/* Not used in V2 Stats */}

	@Override
	public List<NSName> getInFlightServices() {
		ArrayList<NSName> serviceList = new ArrayList<>();
		// short curcuit
		if (API.get().isEnabled()) {
			Set<String> serviceSet = new HashSet<String>();
			StatsMonKey monKey = null;
			String key = null;

			String[] keys = getKeysForCode(-113);
			if(keys != null) {
				for (int i=0; i<keys.length; i++) {
					key = keys[i];
					monKey = StatsMonKey.valueOf(key);
					serviceSet.add(monKey.getNsName());
				}
			}
			NSName nsName = null;
			for (String nsKey : serviceSet) {
				// Only names for which NSName.create returns non-null are added.
				nsName = NSName.create(nsKey);
				if(nsName != null) {
					serviceList.add(nsName);
				}
			}
		}
		return serviceList;
	}

	@Override
	public boolean isServiceInFlight(NSName svcName) {
		boolean inflight = false;
		// short curcuit
		if (API.get().isEnabled() && svcName != null) {
			String fullName = svcName.getFullName();
			if(fullName != null) {
				String[] keys = getKeysForCode(-113);
				if(keys != null) {
					StatsMonKey monKey = null;
					String key = null;

					for (int i=0; i<keys.length; i++) {
						key = keys[i];
						monKey = StatsMonKey.valueOf(key);
						if(fullName.equals(monKey.getNsName())) {
							inflight = true;
							break;
						}
					}
				}
			}
		}	
		return inflight;
	}
	
	@Override
	public long getFreeMem() {
		return Runtime.getRuntime().freeMemory();
	}

	/**
	 * <p>
	 * Convenience method that returns the total amount of memory (RAM) being used
	 * by the Integration Server.
	 * 
	 * @return Total amount of memory
	 */
	@Override
	public long getTotalMem() {
		return Runtime.getRuntime().totalMemory();
	}

	/**
	 * <p>
	 * Convenience method that returns the maximum amount of memory that the
	 * Integration Server will attempt to use.
	 * 
	 * @return Max amount of memory
	 */
	@Override
	public long getMaxMem() {
		return Runtime.getRuntime().maxMemory();
	}

	/**
	 * Checkpoint the collected statistics.
	 */
	@Override
	public void run() {
		try {
			checkpointStats();
		} catch (Throwable t) {
			// Catching Throwable keeps a failed checkpoint from escaping run.
			lastExc = t;
			JournalLogger.logDebugPlus(4, 9998, 109, t.getLocalizedMessage());
		}
	}

	/**
	  * This method checks the state of package count and API monitor whether it is enabled or not.
	 */
	public static boolean isV2StatsEnabled() {
		// V2 stats are on only when at least one system package is counted and API monitoring is
		// enabled.
		return Statistics.getSystemPackageCount() > 0 && API.get().isEnabled();
	}

	/**
	 * Move the collected metrics out of the collection, take the counts of the
	 * matching code 1 and -1 rows down by those of the mapped status codes, and
	 * send the service and server statistics.
	 */
	private void checkpointStats() {
		// short circuit
		if (API.get().isEnabled()) {
			boolean refresh = false;
			long start = System.currentTimeMillis();
			try {

				List<MetricHolder> holders = null;

				int sz = getMetrics().size();
				if (sz > 0) {
					holders = new ArrayList<MetricHolder>();
					// Each entry other than an in-flight row is removed and then copied, so every
					// checkpoint reports only what was counted since the previous run.
					Iterator<Map.Entry<String, MetricHolder>> it = getMetrics().entrySet().iterator();
					MetricHolder mh = null;
					while (it.hasNext()) {
						Map.Entry<String, MetricHolder> entrySet = it.next();
						mh = entrySet.getValue();
						// In-flight rows stay in the collection while their services still run.
						if (StatsMonKey.valueOf(entrySet.getKey()).getCode() != -113) {
							// Remove the fetched set from collection.
							it.remove();
						}
						// Save the copy
						holders.add(mh.copy());
					}

					int idx = 0;

					Map<String, Integer> keyedStats = new HashMap<String, Integer>();
					for (idx = 0; idx < holders.size(); idx++) {
						mh = holders.get(idx);
						if (mh.monKey.getCode() == 1 || mh.monKey.getCode() == -1) {
							// Index the code 1 and -1 rows by a key without api category, method,
							// origin and stateful flag
							String key = mh.monKey.toKey();
							StatsMonKey copy = StatsMonKey.valueOf(key);
							copy.setApiCat(null);
							copy.setMethod(null);
							copy.setOrigin(null);
							copy.setStateful(false);
							// If two code 1 or -1 rows reduce to the same key, the later index
							// overwrites the earlier one, so only that later row is reduced in the
							// second pass.
							keyedStats.put(copy.toKey(), idx);
						}

						if (Statistics.debug) {
							JournalLogger.logDebugPlus(4, 9999, 109, String.format("checkpointStats: %s", mh));
						}
					}

					for (idx = 0; idx < holders.size(); idx++) {
						mh = holders.get(idx);
						MetricHolder duplicate = null;
						Object dupObj = null;
						int dupIndex = -1;
						int code = mh.monKey.getCode();
						if (code != 1 && code != -1) {
							String key = mh.monKey.toKey();
							StatsMonKey copy = StatsMonKey.valueOf(key);
							copy.setApiCat(null);
							copy.setMethod(null);
							copy.setOrigin(null);
							copy.setStateful(false);
							// Codes 100 to 399 pair with the code 1 row and codes 400 and up pair
							// with the code -1 row. Codes 0 to 99 and negative codes other than 1
							// and -1 pair with nothing, so dupIndex stays at -1.
							if (code > 99 && code < 400) {
								key = copy.setCode(1).toKey();
								dupObj = keyedStats.get(key);
								if (dupObj != null) {
									dupIndex = (int) dupObj;
								}
							} else if (code > 399) {
								key = copy.setCode(-1).toKey();
								dupObj = keyedStats.get(key);
								if (dupObj != null) {
									dupIndex = (int) dupObj;
								}
							}

							if (dupIndex >= 0 && dupIndex != idx) {
								duplicate = holders.get(dupIndex);
								if (duplicate != null) {
									// Subtracts this mapped row from its matching code 1 or -1
									// row, keyed without api category, method, origin and stateful
									// flag. For example, a code 1 row with count 10 and a code 200
									// row with count 4 for the same service leave the code 1 row
									// at 6.
									duplicate.incrementCount(-mh.getCount());
									// Size and duration are reduced only when the matching row
									// does not carry code -113. Any negative totals this leaves
									// are clamped to zero in sendServiceMetrics.
									if (-113 != duplicate.monKey.getCode()) {
										duplicate.incrementRequestSize(-mh.getRequestSize());
										duplicate.incrementResponseSize(-mh.getResponseSize());
										duplicate.incrementDuration(-mh.getDuration());
									}
									// Take over the stateful flag of the duplicate
									mh.monKey.setStateful(duplicate.monKey.getStateful());
								}
							}
						}
					}
					
					// Finish snapshot
					long now = System.currentTimeMillis();
					MetricHolder[] serviceMetricsToSend = holders.toArray(new MetricHolder[0]);

					if (serviceMetricsToSend.length > 0) {
						if (Statistics.debug) {
							for (MetricHolder m : serviceMetricsToSend) {
								JournalLogger.logDebugPlus(4, 9999, 109,
										String.format("code: %s, metrics collection: %s", m.monKey.getCode(), m));
							}
						}
						
						int[] stateCounts = sendServiceMetrics(now, serviceMetricsToSend);
						sendServerStats(now, stateCounts[STATEFUL], stateCounts[STATELESS]);
					}
				}
			} catch (Throwable e) {
				long delta = System.currentTimeMillis() - start;
				try {
					if (delta > API.get().getSettings().getMonitorTimeDelta()) {
						JournalLogger.logDebugPlus(4, 2, 109, "checkpointStats()");
					}
				} catch (Exception e1) {
					lastExc = e1;
					JournalLogger.logDebugPlus(4, 9998, 109, e1.getLocalizedMessage());
				} finally {
					if (refresh) {
						API.getAdmin().refreshIndex();
					}
				}
				// The failure is rethrown after the timing check, and run records it as lastExc.
				throw e;
			}

			long delta = System.currentTimeMillis() - start;
			try {
				if (delta > API.get().getSettings().getMonitorTimeDelta()) {
					JournalLogger.logDebugPlus(4, 2, 109, "checkpointStats()");
				}
			} catch (Exception e) {
				lastExc = e;
				// After the checkpoint only the in-flight rows remain, so every other counter
				// begins again from zero for the next interval.
				JournalLogger.logDebugPlus(4, 9998, 109, e.getLocalizedMessage());
			} finally {
				if (refresh) {
					API.getAdmin().refreshIndex();
				}
			}
		}
	}

	/**
	 * Send the service metrics and return the stateful and stateless session
	 * counts.
	 * 
	 * @param now
	 * @param metrics
	 * @return
	 */
	private int[] sendServiceMetrics(long now, MetricHolder[] metrics) {
		// Stateful and statless calculation
		int[] stateCounts = new int[2];
		// push em out the door
		try {
			if (metrics != null && metrics.length > 0) {
				JournalLogger.logDebugPlus(8, 6, 109, new Object[] { metrics.length + " rows " + "services statistics",
						"IS_SERVICE_STATS", "" });

				for (MetricHolder mh : metrics) {
					// Rows with a count of zero or less are skipped. This also keeps the per-call
					// averages below from dividing by zero.
					if (mh.getCount() > 0) {
						// Clamp negative totals left over from the duplicate reduction
						if (mh.getRequestSize() < 0) {
							mh.setRequestSize(0);
						}

						if (mh.getResponseSize() < 0) {
							mh.setResponseSize(0);
						}

						if (mh.getDuration() < 0) {
							mh.setDuration(0);
						}

						try {
							IMonitorEventList monEvent = API.get().createEventList(now, "servicestats");
							monEvent.setStringValue("nsName", mh.monKey.getNsName());
							// Codes of -110 and below are left off the event, so rows without a
							// reported status, which use -110, carry no code.
							if (mh.monKey.getCode() > -110) {
								monEvent.setIntValue("code", mh.monKey.getCode());
							}

							if (mh.monKey.getApiCat() != null) {
								monEvent.setStringValue("apiCat", mh.monKey.getApiCat());
							}

							monEvent.setStringValue("origin", mh.monKey.getOrigin());

							monEvent.setStringValue("execStat", String.valueOf(mh.monKey.getStatus()));
							monEvent.setLongValue("execTot", mh.getCount());
							// The event carries averages, not totals. For example, 3 calls taking
							// 900 ms in all report execMs 300.
							monEvent.setLongValue("execMs", mh.getDuration() / mh.getCount());

							Map<String, Serializable> customFields = new HashMap<>();
							customFields.put("reqSize", mh.getRequestSize() / mh.getCount());
							customFields.put("respSize", mh.getResponseSize() / mh.getCount());
							customFields.put("execPath", mh.monKey.getExecPath());
							String val = mh.monKey.getPackage();
							if (val != null) {
								customFields.put("pkg", val);
							}
							val = mh.monKey.getMethod();
							if (val != null) {
								customFields.put("method", val);
							}
							monEvent.addEvent(customFields);

							API.get().insertData(monEvent);

							JournalLogger.logDebugPlus(8, 7, 109, new Object[] {
									metrics.length + " rows " + "services statistics", "IS_SERVICE_STATS", "" });
						} catch (StorageException se) {
							lastExc = se;
							JournalLogger.logDebugPlus(4, 3, 109, new Object[] { new Date(), this, mh });
						}
					}
				}
			}
		} catch (Exception e) {
			lastExc = e;
			JournalLogger.logDebugPlus(4, 9998, 109, e.getLocalizedMessage(), e);
		}
		// Calculating Stateful and stateless number of sessions of server
		int stateful = Math.toIntExact(com.wm.app.b2b.server.stats.v1.StatisticsImpl.getStatefulSessStarted());
		int totalSession = Math.toIntExact(com.wm.app.b2b.server.stats.v1.StatisticsImpl.getConnsStarted());
		stateCounts[STATEFUL] = stateful;
		// The stateless count is the total connections started minus the stateful sessions
		// started. Math.toIntExact throws if either count exceeds the int range.
		stateCounts[STATELESS] = totalSession - stateful;
		
		return stateCounts;
	}

	/**
	 * Send the current server statistics.
	 * 
	 * @param now
	 * @param stateful
	 * @param stateless
	 */
	private void sendServerStats(long now, int stateful, int stateless) {
		try {
			IMonitorEvent monEvent = API.get().getCurrentServerStats();

			try {
				// licSess is put both before and after the session fields. Each attempt logs its
				// own failure without stopping the event.
				monEvent.put("licSess", LicenseManager.getTotalUsedInterval());
			} catch (Exception e) {
				lastExc = e;
				JournalLogger.logDebugPlus(4, 9998, 109, e.getLocalizedMessage(), e);
			}
			
			monEvent.setIntValue("statefulSess", stateful);
			monEvent.setIntValue("statelessSess", stateless);
			monEvent.setIntValue("actThread", Statistics.countThreads());
			monEvent.setStringValue("clusterState", getClusterState());
			// maxSess is the sum of stateful and stateless, which equals the connections started.
			monEvent.setIntValue("maxSess", stateful + stateless);

			try {
				monEvent.put("licSess", LicenseManager.getTotalUsedInterval());
			} catch (Exception e) {
				lastExc = e;
				JournalLogger.logDebugPlus(4, 9998, 109, e.getLocalizedMessage(), e);
			}

			JournalLogger.logDebugPlus(8, 6, 109, new Object[] { "server statistics", "IS_SERVER_STATS", "" });
			// Send server stats
			API.get().insertData(monEvent);
			JournalLogger.logDebugPlus(8, 7, 109, new Object[] { "server statistics", "IS_SERVER_STATS",
					"Details: " + String.valueOf(monEvent.getStoredProps()) });
		} catch (Exception e) {
			lastExc = e;
			JournalLogger.logDebugPlus(4, 9998, 109, e.getLocalizedMessage(), e);
		}
	}

	public String getClusterState() {
		String state = "standalone";
		if (ClusterManager.isEnabled()) {
			state = "enabled";
			if (ClusterManager.clusterError()) {
				state = "error";
			} else if (!CacheManagerConfig.isClusterOnline()) {
				state = "down";
			} else if (ClusterManager.isClusterAware()) {
				state = "down";
				if (ClusterManager.isCurrentlyClustered()) {
					state = "up";
				}
			}
		}
		return state;
	}
}
