/*
 * Writes an incremental thread-dump report to a PrintWriter. The report starts with the
 * ThreadDumper header, then a line comparing the suspect count to the total thread count, with the
 * dump's reason. dump sorts the suspect threads with a CPU comparator over all CPU types and hands
 * each one to dumpThreadDetails. For each thread that method prints CPU times, allocated memory,
 * the JDBC connections mapped to its tid, a summary from createSummary and the stack trace. When
 * there are no suspects, only a notice is printed before the end marker.
 */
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

class PartialReport {
    ThreadDumper threadDumper = null;
    ThreadDumpConfiguration config = null;
    long pid = ProcessHandle.current().pid();
    
    PartialReport(ThreadDumper threadDumper, ThreadDumpConfiguration config) {
        this.threadDumper = threadDumper;
        this.config = config;
    }

    protected void dump(PrintWriter pw, ThreadDump threadDump) {
        pw.println(threadDumper.getDumpHeader());
        
        Set<ThreadDetails> suspects = threadDump.getSuspects();
        int sz = suspects.size();
        pw.printf("Incremental thread dump contained %,d out of %,d threads sorted in CPU usage order. %nReason: %s %n", 
                sz, threadDump.getAllThreads().size(), threadDump.getReason());
        if (sz == 0) {
            pw.println("No suspect threads found.");
        } else {
            // The incremental delta is treated as seconds and scaled to milliseconds for
            // formatting, so 90 becomes 90000 ms and prints as "1 minute 30 seconds", with zero
            // leading and trailing parts suppressed.
            pw.printf("Configuration: Incremental dump interval = %s %n", DurationFormatUtils.formatDurationWords(config.getIncrementalDelta() * 1000L, true, true));
            // Sort and dump
            ThreadDump.CpuComparator cpuComparator = new ThreadDump.CpuComparator(ThreadDump.CpuType.ALL);
            // The suspects come in a Set, so they are copied into a list before sorting.
            List<ThreadDetails> sorted = new ArrayList<>(suspects);
            Collections.sort(sorted, cpuComparator);
            pw.println("");
            // Each thread's summary is built from its tid against the flag lists held by this
            // ThreadDump.
            sorted.forEach(e -> dumpThreadDetails(pw, e, createSummary(threadDump, e.getTid())));
        }
        pw.printf("%n End of Dump %n %n");
    }
    
    protected void dumpThreadDetails(PrintWriter pw, ThreadDetails threadDetails, String summary) {
        // Integer division truncates nanoseconds to whole milliseconds, so 2,999,999 ns becomes 2
        // ms; the total below is the sum of the two truncated values.
        int userCPU = (int) (threadDetails.getUserCpuNanos() / 1000000);
        int kernelCPU = (int) (threadDetails.getKernelCpuNanos() / 1000000);
        long tid = threadDetails.getTid();
        pw.printf("[tid=%s] %s [state=%s] %n  CPU kernel: %,d  user: %,d  total: %s, Allocated memory: %s %n",
                tid, threadDetails.getBestThreadName(), threadDetails.getState(),
                kernelCPU, userCPU, DiagUtil.durationToString(kernelCPU + userCPU),  FileUtils.byteCountToDisplaySize(threadDetails.getThreadBytes()));
        
        // The connection map is keyed by thread id; a missing or empty entry prints "none".
        Set<String> connNames = JDBCConnectionPool.getConnThreadMap().get(tid);
        String names = null;
        if ((connNames != null) && !connNames.isEmpty()) {
            names = connNames.toString();
        } else {
            names = "none";
        }
        pw.printf("  JDBC Connection(s)? %s %n", names);
        // A thread that is on none of the flag lists gets an empty summary, and the Summary line
        // is left out.
        if (StringUtils.isNotEmpty(summary)) {
            pw.printf("Summary: %s %n", summary);
        }
        pw.printf("%s %n", threadDetails.getStackTrace());
    }

    /**
     * Checks the tid against five lists in a fixed order and appends one word group per match,
     * each ending in a space; a thread that is high CPU and blocked gives "high CPU blocked ". The
     * CPU-increase entry shows the configured limit, not the thread's measured increase.
     */
    private String createSummary(ThreadDump threadDump, long tid) {
        StringBuilder sb = new StringBuilder();
        if (threadDump.getHighCpuList().contains(tid)) {
            sb.append("high CPU ");
        }
        if (threadDump.getHighCpuDeltaList().contains(tid)) {
            sb.append(String.format("%s percent CPU increase ", config.getCpuPercIncreaseLimit()));
        }
        if (threadDump.getBlockedThreadsList().contains(tid)) {
            sb.append("blocked ");
        }
        if (threadDump.getNativeThreadsList().contains(tid)) {
            sb.append("native ");
        }
        if (threadDump.getSuspendedThreadsList().contains(tid)) {
            sb.append("suspended ");
        }        
       return sb.toString();
    }

}
