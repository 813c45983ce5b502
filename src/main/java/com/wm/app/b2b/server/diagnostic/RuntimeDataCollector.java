/*
 * Gathers the server's runtime state as text sections for the diagnostic output. getRuntimeData
 * builds each section as a string, and write then gives it a header and passes it to DiagUtil
 * under a fixed entry name. The sections are made in a fixed order, each from its own snapshot, so
 * they may reflect slightly different moments.
 */
package com.wm.app.b2b.server.diagnostic;

import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.management.ManagementFactory;
import java.lang.management.RuntimeMXBean;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;
import java.util.TreeMap;

/**
 * The runtime part of the diagnostic data: the server statistics, the statistics of each
 * service, the services running now, the JVM and the stacks of its threads, each as a text entry under
 * "runtime/" of the zip (or appended to the byte stream).
 */
public class RuntimeDataCollector {

	private RuntimeDataCollector() {
	}

	/** Whether the licence covers publish and subscribe, whose messaging data is then collected. */
	public static boolean isPubSubLicense() {
		// The licence is asked on every call, and the answer is not cached here.
		return KeyInfo.getISComponentInfo().isPubSubLicensed();
	}

	public static void getRuntimeData(boolean zip, OutputStream out) throws IOException {
		write(zip, out, "runtime/ServerStatistics.txt", "Server Statistics", values(Statistics.getStatValues()));
		StringBuilder svc = new StringBuilder();
		// Per-service records come from the SvcStats array, and a missing array yields a section
		// with only its header.
		Values[] stats = Statistics.getSvcStatValues(false).getValuesArray("SvcStats");
		for (Values v : stats == null ? new Values[0] : stats) {
			// A blank line follows each service's keys to separate the services.
			svc.append(values(v)).append(System.lineSeparator());
		}
		write(zip, out, "runtime/ServiceStatistics.txt", "Service Statistics", svc.toString());
		// Copying into a TreeMap sorts the running services by name before they print as
		// {name=value, ...}.
		write(zip, out, "runtime/RunningServices.txt", "Running Services",
				new TreeMap<String, String>(Statistics.getRunningServices()).toString());
		write(zip, out, "runtime/JVM.txt", "Java Virtual Machine", jvm());
		write(zip, out, "runtime/Threads.txt", "Threads", threads());
	}

	private static String values(Values v) {
		StringBuilder sb = new StringBuilder();
		for (Enumeration<String> e = v.keys(); e.hasMoreElements();) {
			String k = e.nextElement();
			Object o = v.get(k);
			// Object arrays print their elements, as [a, b]. Arrays nested inside them print only
			// as references, and null prints as null.
			sb.append("  ").append(k).append(": ")
					.append(o instanceof Object[] ? Arrays.toString((Object[]) o) : String.valueOf(o))
					.append(System.lineSeparator());
		}
		return sb.toString();
	}

	private static String jvm() {
		RuntimeMXBean rt = ManagementFactory.getRuntimeMXBean();
		StringBuilder sb = new StringBuilder();
		sb.append("  ").append(rt.getVmName()).append(' ').append(rt.getVmVersion()).append(System.lineSeparator());
		sb.append("  Uptime (ms): ").append(rt.getUptime()).append(System.lineSeparator());
		sb.append("  Arguments: ").append(rt.getInputArguments()).append(System.lineSeparator());
		Runtime r = Runtime.getRuntime();
		sb.append("  Memory free/total/max: ").append(r.freeMemory()).append('/').append(r.totalMemory()).append('/')
				.append(r.maxMemory()).append(System.lineSeparator());
		sb.append("  Processors: ").append(r.availableProcessors()).append(System.lineSeparator());
		Map<Thread.State, Integer> states = new TreeMap<Thread.State, Integer>();
		// This thread snapshot is separate from the one in threads(), so the counts may differ
		// from the stacks listed.
		for (Thread t : Thread.getAllStackTraces().keySet()) {
			// Threads are counted per state, and the TreeMap orders states by enum order, e.g.
			// {RUNNABLE=12, WAITING=30}.
			states.merge(t.getState(), 1, Integer::sum);
		}
		sb.append("  Threads by state: ").append(states).append(System.lineSeparator());
		return sb.toString();
	}

	private static String threads() {
		StringBuilder sb = new StringBuilder();
		// Threads appear in the map's unspecified order. Each shows its quoted name and state,
		// then its frames, then a blank line.
		for (Map.Entry<Thread, StackTraceElement[]> e : Thread.getAllStackTraces().entrySet()) {
			Thread t = e.getKey();
			sb.append('"').append(t.getName()).append("\" ").append(t.getState()).append(System.lineSeparator());
			for (StackTraceElement el : e.getValue()) {
				sb.append("    at ").append(el).append(System.lineSeparator());
			}
			sb.append(System.lineSeparator());
		}
		return sb.toString();
	}

	private static void write(boolean zip, OutputStream out, String entry, String heading, String body)
			throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// The text is encoded in the platform default charset.
		PrintWriter writer = new PrintWriter(baos);
		DiagUtil.printHeader(writer, heading);
		writer.println(body);
		// Closing flushes the writer into the buffer. It must happen before the buffer is handed
		// on, or part of the text would be lost.
		writer.close();
		DiagUtil.write(zip, out, baos, entry);
	}
}
