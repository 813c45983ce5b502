package com.wm.app.b2b.server.diagnostic;

import com.wm.app.jdbc.JDBCConnectionPool;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Report on a full thread dump. 
 *
 */
 class FullReport {
	ThreadDumper threadDumper = null;
	ThreadDumpConfiguration config = null;
	long pid = ProcessHandle.current().pid();
	FullReport(ThreadDumper threadDumper, ThreadDumpConfiguration config){
		this.threadDumper = threadDumper;
		this.config = config;
	}

	protected void dump(PrintWriter pw, ThreadDump threadDump)  {
		
		// print header info
		pw.println(threadDumper.getDumpHeader());
		pw.printf(String.format("Full thread dump containing %,d threads sorted in CPU usage order. Reason: %s %n", threadDump.getAllThreads().size(), threadDump.getReason()));
		// The full dump interval is stored in seconds, so it is scaled to milliseconds for the
		// formatter.
		pw.printf("Configuration: Full dump interval = %s ", DurationFormatUtils.formatDurationWords(config.getFullDelta() * 1000L, true, true));

		// sort the threads for this report
		ThreadDump.CpuComparator cpuComparator = new ThreadDump.CpuComparator(ThreadDump.CpuType.ALL);

		// Sorting a copy leaves the thread dump's own list order untouched.
		List<ThreadDetails> sorted = new ArrayList<ThreadDetails>(threadDump.getAllThreads());

		Collections.sort(sorted,cpuComparator);

		pw.println(""); //new line

		for(ThreadDetails threadDetails : sorted){
			// build a readable summary of the current thread
			String summary = createSummary(threadDump,threadDetails.tid);
			dumpThreadDetails(pw,threadDetails,summary);
		}

		int sz = threadDump.getDeadlocks().size();
		if (sz > 0) {
			pw.printf("%n\t\t ------ Deadlocked Threads ------ %n");
			for (ThreadDetails details : threadDump.getDeadlocks()){
				pw.printf("\t\t %s %s", details.getTid(), details.getName());
			}
		}
		pw.printf("%n End of Dump %n %n");
		
	}

	/**
	 * Dump the details for each thread for this report.
	 * @param pw PrintWriter for the FullReport
	 * @param threadDetails indiv thread details
	 * @param summary indiv thread summary
	 */
	protected void dumpThreadDetails(PrintWriter pw, ThreadDetails threadDetails, String summary) {

		// Nanoseconds to milliseconds; the int cast overflows beyond about 24 days of CPU time.
		int userCPU = (int)(threadDetails.getUserCpuNanos()/1000000);
		int kernelCPU = (int)(threadDetails.getKernelCpuNanos()/1000000);

		long tid = threadDetails.getTid();

		pw.printf("[tid=%s] %s [state=%s] %n  CPU kernel: %,d  user: %,d  total: %s, Allocated memory: %s %n",
			tid, threadDetails.getBestThreadName(), threadDetails.getState(), kernelCPU, userCPU,
			DiagUtil.durationToString(kernelCPU + userCPU), FileUtils.byteCountToDisplaySize(threadDetails.getThreadBytes()));

		// check to see if this tid is using JDBCConnection
		Set<String> connNames = (Set<String>) JDBCConnectionPool.getConnThreadMap().get(tid);
		String names = null;
		if (connNames != null && !connNames.isEmpty()) {
			names = connNames.toString();
		} else{
			names = "none";
		}
		pw.printf("  JDBC Connection(s)? %s %n", names);

		// createSummary returns an empty string when the thread is on none of the lists, so no
		// Summary line is printed.
		if(StringUtils.isNotEmpty(summary)){
			pw.printf("Summary: %s %n", summary);
		}

		pw.printf("%s %n",threadDetails.getStackTrace());

	}

	/**
	 * For this thread, create summary if the tid exists in any of the lists.
	 * @param threadDump the current thread dump
	 * @param tid The thread tid of the current thread
	 * @return Summary message for this report
	 */
	private String createSummary(ThreadDump threadDump, long tid) {

		StringBuilder sb = new StringBuilder();
		// add wording
		if(threadDump.getHighCpuDeltaList().contains(tid)){
			// Each matching list appends a word with a trailing space, so several flags combine in
			// one line.
			sb.append(String.format("%s percent CPU increase ", config.getCpuPercIncreaseLimit()));
		}

		if(threadDump.getBlockedThreadsList().contains(tid)){
			sb.append("blocked ");
		}

		if(threadDump.getNativeThreadsList().contains(tid)){
			sb.append("native ");
		}

		if(threadDump.getSuspendedThreadsList().contains(tid)){
			sb.append("suspended ");
		}

		return sb.toString();
	}


}
