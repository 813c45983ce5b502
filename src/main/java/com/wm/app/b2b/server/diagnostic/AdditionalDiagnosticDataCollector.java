/*
 * Keeps a process-wide registry of named diagnostic collectors and runs them all into one output
 * when diagnostic data is gathered.
 */
package com.wm.app.b2b.server.diagnostic;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * The diagnostic data that packages and components add through their own collectors (the
 * plugins of the diagnostics zip), each called by name in turn.
 */
public class AdditionalDiagnosticDataCollector {

	/** A source of extra diagnostic data. */
	public interface Collector {
		void collect(boolean zip, OutputStream out) throws IOException;
	}

	/**
	 * In this sorted concurrent map, collectors run in name order, and a second add under the same
	 * name replaces the first. Adding or removing during a run does not break the iteration, and a
	 * null name or collector throws NullPointerException.
	 */
	private static final Map<String, Collector> collectors = new ConcurrentSkipListMap<String, Collector>();

	private AdditionalDiagnosticDataCollector() {
	}

	public static void addCollector(String name, Collector collector) {
		collectors.put(name, collector);
	}

	public static void removeCollector(String name) {
		collectors.remove(name);
	}

	public static void getAdditionalDiagnosticData(boolean zip, OutputStream out) throws IOException {
		// An exception from one collector ends the run, so the collectors after it add nothing.
		for (Collector c : collectors.values()) {
			c.collect(zip, out);
		}
	}
}
