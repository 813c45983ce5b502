/*
 * Keeps one process-wide map from transaction id to status string. init creates the instance
 * lazily under the class lock and returns the same one every time.
 */
package com.wm.app.b2b.server;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The guaranteed delivery jobs of this server, by transaction id, with the
 * status of each (NEW, PENDING, DONE, FAILED, ...).
 */
public class TXJobMgr {
	private static TXJobMgr instance;

	private final Map<String, String> jobs = new ConcurrentHashMap<String, String>();

	public static synchronized TXJobMgr init() {
		if (instance == null)
			instance = new TXJobMgr();
		return instance;
	}

	public void setStatus(String tid, String status) {
		// A later status for the same tid replaces the earlier one. A null tid or status throws
		// NullPointerException, because ConcurrentHashMap accepts no nulls.
		jobs.put(tid, status);
	}

	/** The job's status; UNKNOWN for a transaction id the server has no job of. */
	public String getStatus(String tid) {
		String s = jobs.get(tid);
		return s == null ? "UNKNOWN" : s;
	}
}
