/*
 * All state is static. Per-service SvcStat counters live in a ConcurrentHashMap and are created on
 * first use. Server totals are AtomicLongs that any thread updates without locks. The times
 * returned by startSession and startInvoke go back to endSession and endInvoke, and every
 * decrement of a running count stops at zero. checkPointStats, called from outside and by
 * terminate, turns the counts since the previous checkpoint into the per-minute figures that
 * getStatValues and getServiceRate report.
 */
package com.wm.app.b2b.server.stats.v1;

import com.talrero.is.circuitbreaker.CircuitBreakerManager;
import com.talrero.is.circuitbreaker.CircuitBreakerStatistics;
import com.wm.app.b2b.server.LogManager;
import com.wm.app.b2b.server.LogWriter;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

/**
 * The server's own statistics: sessions, requests, service runs per service (with their cache and
 * error counts), threads, errors and the counts of packages, services and adapters. Each
 * checkpoint appends a line to the statistics log (watt.server.stats.logfile) and rolls the
 * per-minute rates.
 */
public final class StatisticsImpl {

	/** The counts kept for one service. */
	static final class SvcStat {
		final AtomicLong accessTotal = new AtomicLong();
		final AtomicLong running = new AtomicLong();
		final AtomicLong totalTime = new AtomicLong();
		final AtomicLong errors = new AtomicLong();
		final AtomicLong transientErrors = new AtomicLong();
		final AtomicLong retries = new AtomicLong();
		final AtomicLong cacheHits = new AtomicLong();
		final AtomicLong prefetchTotal = new AtomicLong();
		final AtomicLong prefetched = new AtomicLong();
		final AtomicLong cacheEntries = new AtomicLong();
		final AtomicLong cacheExpires = new AtomicLong();
		final AtomicLong threads = new AtomicLong();
		final AtomicLong inFlight = new AtomicLong();
		/**
		 * Per protocol id, index 0 is the cumulative run time and index 1 the number of invokes,
		 * as the per-protocol getters read them.
		 */
		final Map<Integer, long[]> perProtocol = new ConcurrentHashMap<Integer, long[]>();
		/**
		 * These three are volatile because they are written and read by different threads without
		 * a lock.
		 */
		volatile boolean cached;
		volatile boolean prefetch;
		/**
		 * Start time in ms of the latest run. 0 means the service never ran and shows as an empty
		 * sLastRun.
		 */
		volatile long lastRun;
	}

	/**
	 * No entry is ever removed, so a service stays listed once it has been counted.
	 */
	private static final Map<NSName, SvcStat> svcStats = new ConcurrentHashMap<NSName, SvcStat>();
	/**
	 * Document details per trigger name. getDupeOrInDoubtDocsInfo hands out this live table.
	 */
	private static final Hashtable<String, Vector<HashMap>> dupeDocs = new Hashtable<String, Vector<HashMap>>();
	/**
	 * Keeps package names in first-failure order and drops repeats. Every access synchronizes on
	 * the set.
	 */
	private static final Set<String> packageLoadErrors = new LinkedHashSet<String>();
	/**
	 * Times in ms of recent service errors, oldest first. getServiceErrCountForLastMinute trims it
	 * to the last minute.
	 */
	private static final LinkedList<Long> recentErrors = new LinkedList<Long>();

	/**
	 * Set when the class loads; it is the basis of startTime and uptimeInSeconds in getStatValues.
	 */
	private static long startTime = System.currentTimeMillis();
	/**
	 * null until setLog or the first getLogFile.
	 */
	private static String logFile = null;
	/** The statistics log, open through LogManager, so the log rotation job rotates it and prunes its archives. */
	private static LogWriter log = null;

	/**
	 * Current and peak session counts; the AtomicLongs below add lifetime starts, ended sessions
	 * and their summed duration, which give connAvg.
	 */
	private static final AtomicLong conns = new AtomicLong(), connsStateful = new AtomicLong();
	private static final AtomicLong connsStarted = new AtomicLong(), statefulStarted = new AtomicLong();
	private static final AtomicLong connsPeak = new AtomicLong(), connsStatefulPeak = new AtomicLong();
	private static final AtomicLong connTotalTime = new AtomicLong(), connsEnded = new AtomicLong();
	private static final AtomicLong reqBeg = new AtomicLong(), reqEnd = new AtomicLong(), reqTotDur = new AtomicLong();
	private static final AtomicLong svcThreads = new AtomicLong(), svcThreadPeak = new AtomicLong();
	private static final AtomicLong sysErrors = new AtomicLong(), svcErrors = new AtomicLong(), unknownErrors = new AtomicLong();
	private static final AtomicLong brokerSent = new AtomicLong(), brokerRecv = new AtomicLong();
	private static final AtomicLong serviceCount = new AtomicLong(), adapterCount = new AtomicLong();
	private static final AtomicLong packageCount = new AtomicLong(), systemPackageCount = new AtomicLong();
	private static final AtomicLong cloudStreamCount = new AtomicLong();
	private static final AtomicLong gitConns = new AtomicLong(), gitConnErrors = new AtomicLong();

	/** Values of the last checkpoint, for the per-minute rates. */
	private static long lastCheck = System.currentTimeMillis();
	/**
	 * Counter values at the previous checkpoint and the rates derived from them. Only the
	 * synchronized checkPointStats writes them.
	 */
	private static long lastReqBeg, lastReqEnd, lastSvcBeg, lastSvcEnd, lastSvcErr;
	private static long newReqPM, endReqPM, newSvcPM, endSvcPM, errSvcPM;
	/**
	 * Service runs begun and ended since load, which feed newSvcPM and endSvcPM.
	 */
	private static final AtomicLong svcBeg = new AtomicLong(), svcEnd = new AtomicLong();

	private StatisticsImpl() {
	}

	/**
	 * computeIfAbsent creates the entry atomically, so two threads counting a new service share
	 * one SvcStat. The read-only getters use get, so asking never creates an entry.
	 */
	private static SvcStat stat(NSName svc) {
		return svcStats.computeIfAbsent(svc, k -> new SvcStat());
	}

	/**
	 * Raises the peak atomically and never lowers it; for example, peak 7 with value 5 stays 7.
	 */
	private static void peak(AtomicLong peak, long value) {
		peak.accumulateAndGet(value, Math::max);
	}

	public static void setLog(String logfile) {
		logFile = logfile;
	}

	public static String getLogFile() {
		// The name comes once from the property Statistics.STATSLOG_FILE_NAME, or the default
		// name. Later calls reuse it until setLog replaces it.
		if (logFile == null) {
			logFile = Config.getProperty(Statistics.STATSLOG_DEFAULT_FILE_NAME, Statistics.STATSLOG_FILE_NAME);
		}
		return logFile;
	}

	public static void init() {
		// Restarts the rate window, so the first checkpoint covers only the time since init.
		lastCheck = System.currentTimeMillis();
		getLogFile();
	}

	public static void terminate() {
		// A last checkpoint runs so the final counts reach the log before it is closed.
		checkPointStats();
		closeLog();
	}

	/** Rolls the per-minute rates and appends a line to the statistics log. */
	public static synchronized void checkPointStats() {
		long now = System.currentTimeMillis();
		// Elapsed time is at least 1 ms so the division never hits zero. For example, 300 requests
		// begun over 120000 ms is 2 minutes and gives newReqPM 150.
		double minutes = Math.max(1, now - lastCheck) / 60000.0;
		newReqPM = Math.round((reqBeg.get() - lastReqBeg) / minutes);
		endReqPM = Math.round((reqEnd.get() - lastReqEnd) / minutes);
		newSvcPM = Math.round((svcBeg.get() - lastSvcBeg) / minutes);
		endSvcPM = Math.round((svcEnd.get() - lastSvcEnd) / minutes);
		errSvcPM = Math.round((svcErrors.get() - lastSvcErr) / minutes);
		// The snapshots come after the rates, so the next checkpoint counts only what happens from
		// here on.
		lastReqBeg = reqBeg.get();
		lastReqEnd = reqEnd.get();
		lastSvcBeg = svcBeg.get();
		lastSvcEnd = svcEnd.get();
		lastSvcErr = svcErrors.get();
		lastCheck = now;
		// Fields, space separated: date, free and total memory in bytes, open sessions, requests
		// begun and ended, service runs begun and ended, service errors, and service threads.
		writeLog(toDate(now) + " " + getFreeMem() + " " + getTotalMem() + " " + getConns() + " " + getReqBeg()
				+ " " + getReqEnd() + " " + svcBeg.get() + " " + svcEnd.get() + " " + svcErrors.get() + " "
				+ getServiceThreadCount());
	}

	/**
	 * Callers hold the class lock. A relative name resolves against the server home. If the parent
	 * folder does not exist, the line is dropped and no folder is created.
	 */
	private static void writeLog(String line) {
		File f = new File(getLogFile());
		if (!f.isAbsolute()) {
			f = new File(Server.getHomeDir(), getLogFile());
		}
		File dir = f.getParentFile();
		if (dir != null && !dir.isDirectory()) {
			return;
		}
		try {
			String path = f.getCanonicalPath();
			// Reopens through LogManager only when the resolved path changed, for example after
			// setLog, and closes the old writer first.
			if (log == null || !path.equals(log.getPath())) {
				closeLog();
				log = LogManager.openLogWriter(path, null, false, false);
			}
		} catch (IOException e) {
			// On failure the line goes to whatever writer is still held, and to none if the old
			// one was already closed.
			JournalLogger.logDebugPlus(4, 9998, 109, e.getLocalizedMessage());
		}
		if (log != null) {
			log.write(line);
		}
	}

	private static synchronized void closeLog() {
		if (log != null) {
			LogManager.closeLogFile(log);
			log = null;
		}
	}

	@Deprecated
	public static synchronized void oldStatLogger(Values in) {
		// Date first, then key=value pairs in the key order of the Values.
		StringBuilder sb = new StringBuilder(toDate(System.currentTimeMillis()));
		for (java.util.Enumeration<String> e = in.keys(); e.hasMoreElements();) {
			String k = e.nextElement();
			sb.append(' ').append(k).append('=').append(in.get(k));
		}
		writeLog(sb.toString());
	}

	public static int getServiceRate() {
		// Service runs ended per minute as of the last checkpoint, not a live figure.
		return (int) endSvcPM;
	}

	public static void addBrokerXportSent(long count) { brokerSent.addAndGet(count); }

	public static void addBrokerXportRecv(long count) { brokerRecv.addAndGet(count); }

	public static long getBrokerXportRecvCount() { return brokerRecv.get(); }

	public static long getBrokerXportSentCount() { return brokerSent.get(); }

	public static void addDupeOrInDoubtDocInfo(String triggerName, HashMap documentDetails) {
		// The lock makes the lookup and the creation of a trigger's Vector one step. Hashtable
		// alone locks each call separately.
		synchronized (dupeDocs) {
			Vector<HashMap> v = dupeDocs.get(triggerName);
			if (v == null) {
				v = new Vector<HashMap>();
				dupeDocs.put(triggerName, v);
			}
			v.add(documentDetails);
		}
	}

	public static Hashtable getDupeOrInDoubtDocsInfo() {
		return dupeDocs;
	}

	public static void clearDupeOrInDoubtDocsStat() { dupeDocs.clear(); }

	public static void clearTriggerDupeOrInDoubtDocsStat(String triggerName) { dupeDocs.remove(triggerName); }

	public static void clearSysErrors() {
		// Resets the system error total only; unknownErrors keeps its count.
		sysErrors.set(0);
		synchronized (packageLoadErrors) {
			packageLoadErrors.clear();
		}
	}

	public static void addPackageLoadError(String pkgName) {
		sysErrors.incrementAndGet();
		synchronized (packageLoadErrors) {
			packageLoadErrors.add(pkgName);
		}
	}

	public static Set<String> getPackageLoadErrors() {
		synchronized (packageLoadErrors) {
			return new LinkedHashSet<String>(packageLoadErrors);
		}
	}

	public static void addUnknownError() {
		unknownErrors.incrementAndGet();
		sysErrors.incrementAndGet();
	}

	public static void addServiceError() {
		// Counts the server total only; the NSName overload also counts per service.
		svcErrors.incrementAndGet();
		synchronized (recentErrors) {
			recentErrors.add(System.currentTimeMillis());
		}
		getServiceErrCountForLastMinute(); // drops the errors older than a minute
	}

	/** A failed run of the service, counted for the service and for the server. */
	public static void addServiceError(NSName se) {
		stat(se).errors.incrementAndGet();
		addServiceError();
	}

	public static long getNumServiceErrors(NSName se) {
		SvcStat s = svcStats.get(se);
		return s == null ? 0 : s.errors.get();
	}

	public static void addTransientError(NSName se) { stat(se).transientErrors.incrementAndGet(); }

	public static void addServiceRetries(NSName se) { stat(se).retries.incrementAndGet(); }

	public static long getNumServiceRetries(NSName se) {
		SvcStat s = svcStats.get(se);
		return s == null ? 0 : s.retries.get();
	}

	/** The errors of the last minute. */
	public static int getServiceErrCountForLastMinute() {
		// Times are appended in order, so trimming from the head is enough. For example, at 100000
		// ms with errors at 30000, 50000 and 90000, since is 40000: 30000 is removed and the
		// result is 2.
		long since = System.currentTimeMillis() - 60000;
		synchronized (recentErrors) {
			while (!recentErrors.isEmpty() && recentErrors.getFirst() < since) {
				recentErrors.removeFirst();
			}
			return recentErrors.size();
		}
	}

	public static long startSession() {
		connsStarted.incrementAndGet();
		peak(connsPeak, conns.incrementAndGet());
		// Returns the start time to pass to endSession.
		return System.currentTimeMillis();
	}

	public static long startStatefulSession() {
		// The stateful count goes up first, then startSession counts the same session as a general
		// one, so it appears in both totals.
		statefulStarted.incrementAndGet();
		peak(connsStatefulPeak, connsStateful.incrementAndGet());
		return startSession();
	}

	public static long endSession(long start) {
		// Floors at zero, so an unmatched end cannot push the count below zero.
		conns.updateAndGet(c -> c > 0 ? c - 1 : 0);
		long d = System.currentTimeMillis() - start;
		connTotalTime.addAndGet(d);
		connsEnded.incrementAndGet();
		return d;
	}

	public static long endStatefulSession(long start) {
		// Ends the general session as well, so it pairs only with startStatefulSession.
		connsStateful.updateAndGet(c -> c > 0 ? c - 1 : 0);
		return endSession(start);
	}

	public static long startInvoke(NSName svc) {
		// A run counts both as a service start and as a request start. The returned time goes back
		// to endInvoke.
		long now = System.currentTimeMillis();
		SvcStat s = stat(svc);
		s.running.incrementAndGet();
		s.lastRun = now;
		svcBeg.incrementAndGet();
		reqBeg.incrementAndGet();
		return now;
	}

	public static long endInvoke(NSName svc, long start) {
		// A start of 0 or less records zero duration but still counts the run as ended.
		long d = start > 0 ? System.currentTimeMillis() - start : 0;
		SvcStat s = stat(svc);
		s.running.updateAndGet(c -> c > 0 ? c - 1 : 0);
		s.accessTotal.incrementAndGet();
		s.totalTime.addAndGet(d);
		svcEnd.incrementAndGet();
		reqEnd.incrementAndGet();
		reqTotDur.addAndGet(d);
		return d;
	}

	public static void startServiceThreadCount(NSName svc) {
		stat(svc).threads.incrementAndGet();
		peak(svcThreadPeak, svcThreads.incrementAndGet());
	}

	public static void endServiceThreadCount(NSName svc, long start) {
		// Lowers both counts, each floored at zero; the peak is left as it is.
		stat(svc).threads.updateAndGet(c -> c > 0 ? c - 1 : 0);
		svcThreads.updateAndGet(c -> c > 0 ? c - 1 : 0);
	}

	public static void cacheHit(NSName svc) { stat(svc).cacheHits.incrementAndGet(); }

	public static void prefetch(NSName svc) {
		// A prefetch raises both prefetch counters together.
		SvcStat s = stat(svc);
		s.prefetchTotal.incrementAndGet();
		s.prefetched.incrementAndGet();
	}

	public static void addCacheEntry(NSName svc) { stat(svc).cacheEntries.incrementAndGet(); }

	public static void delCacheEntry(NSName svc) {
		// An expiry means one entry fewer, never below zero, and one more expiry.
		SvcStat s = stat(svc);
		s.cacheEntries.updateAndGet(c -> c > 0 ? c - 1 : 0);
		s.cacheExpires.incrementAndGet();
	}

	/**
	 * Zeroes the entries without counting expiries.
	 */
	public static void clearCacheEntry(NSName svc) { stat(svc).cacheEntries.set(0); }

	public static void setCacheParams(NSName svc, boolean isCached, boolean isPrefetched) {
		SvcStat s = stat(svc);
		s.cached = isCached;
		s.prefetch = isPrefetched;
	}

	public static long getCulmulativeRunTime(NSName svc) {
		// Total ms of finished runs, or 0 for a service never counted.
		SvcStat s = svcStats.get(svc);
		return s == null ? 0 : s.totalTime.get();
	}

	public static long getPerProtocolCulmulativeRunTime(NSName svc, int protocolId) {
		SvcStat s = svcStats.get(svc);
		long[] v = s == null ? null : s.perProtocol.get(protocolId);
		return v == null ? 0 : v[0];
	}

	public static long getPerProtocolNumInvokes(NSName svc, int protocolId) {
		SvcStat s = svcStats.get(svc);
		long[] v = s == null ? null : s.perProtocol.get(protocolId);
		return v == null ? 0 : v[1];
	}

	public static Values getStatValues() {
		return getStatValues(Locale.getDefault());
	}

	/** The server statistics under the keys the statistics pages and the metrics read; memory in kilobytes. */
	public static Values getStatValues(Locale loc) {
		Values v = new Values();
		// Memory is reported in KB; for example, 268435456 bytes free shows as 262144. Uptime is
		// in whole seconds.
		long now = System.currentTimeMillis();
		long uptime = (now - startTime) / 1000;
		v.put("startTime", toDate(startTime));
		v.put("startTimeEpoch", String.valueOf(startTime));
		v.put("uptimeInSeconds", Long.valueOf(uptime));
		v.put("freeMem", Long.valueOf(getFreeMem() / 1024));
		v.put("totalMem", Long.valueOf(getTotalMem() / 1024));
		v.put("maxMem", Long.valueOf(getMaxMem() / 1024));
		v.put("usedMem", Long.valueOf((getTotalMem() - getFreeMem()) / 1024));
		long threads = getNumThreads();
		v.put("serverT", Long.valueOf(threads));
		// The pool size comes from watt.server.threadPool, and is 75 when the property is unset.
		v.put("serverTMax", Long.valueOf(Config.getIntProperty(75, "watt.server.threadPool")));
		v.put("sysT", String.valueOf(threads));
		// sysTMax is the larger of Thread.activeCount and countThreads.
		v.put("sysTMax", String.valueOf(Thread.activeCount() > threads ? Thread.activeCount() : threads));
		v.put("svrT", String.valueOf(getServiceThreadCount()));
		v.put("svrTMax", String.valueOf(Config.getIntProperty(75, "watt.server.threadPool")));
		v.put("srvThreadCount", String.valueOf(getServiceThreadCount()));
		v.put("srvThreadCountPeak", String.valueOf(getServiceThreadPeak()));
		v.put("conn", String.valueOf(getConns()));
		v.put("connMax", String.valueOf(connsPeak.get()));
		// Averages use integer division and show 0 before anything has ended; for example, 3
		// sessions totalling 1000 ms give connAvg 333.
		v.put("connAvg", String.valueOf(connsEnded.get() == 0 ? 0 : connTotalTime.get() / connsEnded.get()));
		v.put("connStatefulSessionsCurrent", String.valueOf(getConnsStateful()));
		v.put("connStatefulSessionsPeak", String.valueOf(connsStatefulPeak.get()));
		v.put("connStatefulSessionsLimit", String.valueOf(Config.getIntProperty(0, "watt.server.session.stateful.max")));
		v.put("ssnUsed", String.valueOf(getConns()));
		v.put("ssnPeak", String.valueOf(connsPeak.get()));
		v.put("ssnMax", String.valueOf(Config.getIntProperty(0, "watt.server.session.stateful.max")));
		v.put("reqTotal", String.valueOf(getReqEnd()));
		v.put("reqTotDur", String.valueOf(reqTotDur.get()));
		v.put("reqAvg", String.valueOf(getReqEnd() == 0 ? 0 : reqTotDur.get() / getReqEnd()));
		// reqDur is the same average as reqAvg.
		v.put("reqDur", String.valueOf(getReqEnd() == 0 ? 0 : reqTotDur.get() / getReqEnd()));
		v.put("reqLifetime", String.valueOf(getReqBeg()));
		v.put("newReqPM", String.valueOf(newReqPM));
		v.put("endReqPM", String.valueOf(endReqPM));
		v.put("newSvcPM", String.valueOf(newSvcPM));
		v.put("endSvcPM", String.valueOf(endSvcPM));
		v.put("errSvcPM", String.valueOf(errSvcPM));
		// Carries the same value as errSvcPM.
		v.put("errSvcPMwoISInternalSvc", String.valueOf(errSvcPM));
		v.put("errSvc", String.valueOf(svcErrors.get()));
		v.put("errSys", String.valueOf(sysErrors.get()));
		v.put("errStartupIS", String.valueOf(getPackageLoadErrors().size()));
		v.put("svcInvokeMetric", String.valueOf(svcEnd.get()));
		v.put("svcCount", String.valueOf(getServiceCount()));
		v.put("adapterCount", String.valueOf(getAdapterCount()));
		v.put("packageCount", String.valueOf(getPackageCount()));
		v.put("systemPackageCount", String.valueOf(getSystemPackageCount()));
		v.put("cloudStreamCount", String.valueOf(getCloudStreamCount()));
		v.put("gitConnectionCount", String.valueOf(getGitConnectionCount()));
		v.put("gitConnectionErrorCount", String.valueOf(getGitConnectionErrorCount()));
		return v;
	}

	/** The circuit breaker counts of each service, under SvcStats. */
	public static Values getCircuitBreakerValues() {
		List<Values> list = new ArrayList<Values>();
		// One row per service from CircuitBreakerManager, in that map's iteration order, under the
		// same SvcStats key that getSvcStatValues uses.
		for (CircuitBreakerStatistics cb : CircuitBreakerManager.getInstance().getAllStatistics().values()) {
			Values v = new Values();
			v.put("serviceName", cb.getServiceName());
			v.put("circuitState", String.valueOf(cb.getState()));
			v.put("circuitOpenCount", String.valueOf(cb.getOpenCount()));
			v.put("requestCount", String.valueOf(cb.getRequestCount()));
			list.add(v);
		}
		Values out = new Values();
		out.put("SvcStats", list.toArray(new Values[0]));
		return out;
	}

	public static Values getSvcStatValues(boolean cachedOnly) {
		return getSvcStatValues(cachedOnly, false);
	}

	/** The counts of each service run so far (only the cached ones if asked), sorted by name. */
	public static Values getSvcStatValues(boolean cachedOnly, boolean prometheus) {
		// The TreeMap on full names sorts the rows alphabetically.
		TreeMap<String, Values> sorted = new TreeMap<String, Values>();
		for (Map.Entry<NSName, SvcStat> e : svcStats.entrySet()) {
			SvcStat s = e.getValue();
			if (cachedOnly && !s.cached) {
				continue;
			}
			Values v = new Values();
			String name = e.getKey().getFullName();
			long access = s.accessTotal.get();
			long hits = s.cacheHits.get();
			v.put("name", name);
			v.put("sAccessTotal", String.valueOf(access));
			v.put("sRunning", String.valueOf(s.running.get()));
			v.put("sTotalTime", String.valueOf(s.totalTime.get()));
			v.put("sAvgTime", String.valueOf(access == 0 ? 0 : s.totalTime.get() / access));
			v.put("sLastRun", s.lastRun == 0 ? "" : toDate(s.lastRun));
			v.put("cHitTotal", String.valueOf(hits));
			// cHitRatio is a whole percentage of cache hits over finished runs; for example, 3
			// hits in 8 runs gives 37.
			v.put("cHitRatio", String.valueOf(access == 0 ? 0 : (hits * 100) / access));
			v.put("cEntries", String.valueOf(s.cacheEntries.get()));
			v.put("cExpires", String.valueOf(s.cacheExpires.get()));
			v.put("cPrefetchTotal", String.valueOf(s.prefetchTotal.get()));
			v.put("cPrefetched", String.valueOf(s.prefetched.get()));
			v.put("cSvcErrors", String.valueOf(s.errors.get()));
			v.put("cached", s.cached ? "true" : "false");
			v.put("prefetch", s.prefetch ? "true" : "false");
			sorted.put(name, v);
		}
		Values out = new Values();
		out.put("SvcStats", sorted.values().toArray(new Values[0]));
		return out;
	}

	/** The services running now with the number of their runs. */
	public static HashMap<String, String> getRunningServices() {
		// A snapshot of the services whose running count is above zero, with that count as a
		// string.
		HashMap<String, String> map = new HashMap<String, String>();
		for (Map.Entry<NSName, SvcStat> e : svcStats.entrySet()) {
			long r = e.getValue().running.get();
			if (r > 0) {
				map.put(e.getKey().getFullName(), String.valueOf(r));
			}
		}
		return map;
	}

	public static String toLong(long l) {
		return String.valueOf(l);
	}

	public static String toDate(long l) {
		// A new SimpleDateFormat is made per call because it is not thread safe; the zone is the
		// JVM default.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss z").format(new Date(l));
	}

	public static long getFreeMem() { return Runtime.getRuntime().freeMemory(); }

	public static long getTotalMem() { return Runtime.getRuntime().totalMemory(); }

	public static long getMaxMem() { return Runtime.getRuntime().maxMemory(); }

	public static long getNumThreads() { return Statistics.countThreads(); }

	public static long getConns() { return conns.get(); }

	public static long getConnsStateful() { return connsStateful.get(); }

	public static long getConnsStarted() { return connsStarted.get(); }

	public static long getStatefulSessStarted() { return statefulStarted.get(); }

	public static long getReqBeg() { return reqBeg.get(); }

	public static long getReqEnd() { return reqEnd.get(); }

	public static long getServiceThreadsCount() { return svcThreads.get(); }

	public static long getServiceThreadPeak() { return svcThreadPeak.get(); }

	/**
	 * Same value as getServiceThreadsCount.
	 */
	public static long getServiceThreadCount() { return svcThreads.get(); }

	public static void addInFlightServiceCount(NSName svcName) { stat(svcName).inFlight.incrementAndGet(); }

	public static void decrementInFlightServiceCount(NSName svcName) {
		stat(svcName).inFlight.updateAndGet(c -> c > 0 ? c - 1 : 0);
	}

	public static long getInFlightServiceCount(NSName svcName) {
		SvcStat s = svcStats.get(svcName);
		return s == null ? 0 : s.inFlight.get();
	}

	public static List<NSName> getInFlightServices() {
		// A snapshot list. Walking a ConcurrentHashMap does not block updates, so changes made
		// during the walk may or may not show.
		List<NSName> list = new ArrayList<NSName>();
		for (Map.Entry<NSName, SvcStat> e : svcStats.entrySet()) {
			if (e.getValue().inFlight.get() > 0) {
				list.add(e.getKey());
			}
		}
		return list;
	}

	public static boolean isServiceInFlight(NSName svcName) { return getInFlightServiceCount(svcName) > 0; }

	public static void incrServiceCount() { serviceCount.incrementAndGet(); }

	public static void incrServiceCount(long cnt) { serviceCount.addAndGet(cnt); }

	/**
	 * Unlike the session, thread and in-flight counts, these decrements are not floored at zero.
	 */
	public static void decrServiceCount() { serviceCount.decrementAndGet(); }

	public static void decrServiceCount(long cnt) { serviceCount.addAndGet(-cnt); }

	public static long getServiceCount() { return serviceCount.get(); }

	public static void incrAdapterCount() { adapterCount.incrementAndGet(); }

	public static void decrAdapterCount() { adapterCount.decrementAndGet(); }

	public static long getAdapterCount() { return adapterCount.get(); }

	public static void incrPackageCount() { packageCount.incrementAndGet(); }

	public static void decrPackageCount() { packageCount.decrementAndGet(); }

	public static long getPackageCount() { return packageCount.get(); }

	public static void incrSystemPackageCount() { systemPackageCount.incrementAndGet(); }

	public static void decrSystemPackageCount() { systemPackageCount.decrementAndGet(); }

	public static long getSystemPackageCount() { return systemPackageCount.get(); }

	public static void incrCloudStreamCount() { cloudStreamCount.incrementAndGet(); }

	public static void decrCloudStreamCount() { cloudStreamCount.decrementAndGet(); }

	public static long getCloudStreamCount() { return cloudStreamCount.get(); }

	public static void incrGitConnectionCount() { gitConns.incrementAndGet(); }

	public static void decrGitConnectionCount() { gitConns.decrementAndGet(); }

	public static long getGitConnectionCount() { return gitConns.get(); }

	/**
	 * Like the other counts here, it starts at zero when the class loads and is never reset.
	 */
	public static long getGitConnectionErrorCount() { return gitConnErrors.get(); }

	public static void incrGitConnectionErrorCount() { gitConnErrors.incrementAndGet(); }

	public static void decrGitConnectionErrorCount() { gitConnErrors.decrementAndGet(); }
}
