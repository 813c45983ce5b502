// Stands in for the maker's metering agent: CPU milliseconds the calling thread used.
package com.talrero.metering.agent.measures;

import com.talrero.metering.agent.Measure;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;

public class CpuMeasure implements Measure {

    private static final ThreadMXBean THREADS = ManagementFactory.getThreadMXBean();
    private final ThreadLocal<Long> started = ThreadLocal.withInitial(CpuMeasure::now);

    private static long now() {
        return THREADS.isCurrentThreadCpuTimeSupported() ? THREADS.getCurrentThreadCpuTime() / 1000000L : 0L;
    }

    public String getName() {
        return "CpuTime";
    }

    public void start(String tenant, String... context) {
        started.set(now());
    }

    public long complete(String tenant, String... context) {
        return now() - started.get();
    }
}
