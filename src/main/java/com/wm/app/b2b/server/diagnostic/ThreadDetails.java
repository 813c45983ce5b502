/*
 * Captures a snapshot of one JVM thread when it is constructed, using a ThreadInfo and the
 * ThreadMXBean. It records the thread's id, names, state, user and kernel CPU time, allocated
 * bytes, blocked time, native and suspended flags, and a stack trace formatted by ThreadDumper.
 * The fields are set only in the constructor, and the getters return them unchanged.
 */
package com.wm.app.b2b.server.diagnostic;

import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;

public class ThreadDetails {
    long tid = 0L;
    String name;
    String extendedName = null;
    Thread.State state = null;
    long kernelCpuNanos = 0L;
    long userCpuNanos = 0L;
    /**
     * Stays -1 when the bean is not the com.sun.management variant, which is the only one that
     * reports allocation.
     */
    long threadBytes = -1;    // Bytes allocated by this thread
    long blockedTime = 0L;
    boolean suspended = false;
    boolean _native = false;
    String stackTrace = null;
    
    ThreadDetails(ThreadDumper threadDumper, ThreadInfo threadInfo, ThreadMXBean threadMBean) {
        tid = threadInfo.getThreadId();
        name = threadInfo.getThreadName();
        extendedName = ThreadDumper.getExtendedThreadName(threadInfo);
        long cpuNanos = threadMBean.getThreadCpuTime(tid);
        userCpuNanos = threadMBean.getThreadUserTime(tid);
        if (threadMBean instanceof com.sun.management.ThreadMXBean) {
            threadBytes = ((com.sun.management.ThreadMXBean) threadMBean).getThreadAllocatedBytes(tid);
        }
        // Kernel time is derived as total CPU minus user time, so 50 ms total and 30 ms user give
        // 20 ms kernel.
        kernelCpuNanos = cpuNanos - userCpuNanos;
        state = threadInfo.getThreadState();
        blockedTime = threadInfo.getBlockedTime();
        _native = threadInfo.isInNative();
        suspended = threadInfo.isSuspended();
        stackTrace = threadDumper.getStackTrace(threadInfo);
    }
    
    public long getTid() {
        return tid;
    }

    public String getName() {
        return name;
    }

    public String getExtendedName() {
        return extendedName;
    }

    /**
     * Prefers the extended name and falls back to the plain thread name when no extended name was
     * found.
     */
    public String getBestThreadName() {
        if (extendedName != null) {
            return extendedName;
        } else {
            return name;
        }
    }

    public long getKernelCpuNanos() {
        return kernelCpuNanos;
    }

    public long getUserCpuNanos() {
        return userCpuNanos;
    }
    
    public Thread.State getState() {
        return state;
    }
    
    public long getBlockedTime() {
        return blockedTime;
    }
    
    public boolean isNative() {
        return _native;
    }
    
    public boolean isSuspended() {
        return suspended;
    }
    
    public long getThreadBytes() {
        return threadBytes;
    }
    
    public String getStackTrace() {
        return stackTrace;
    }

    @Override
    public String toString() {
        // Uses the plain name even when an extended name exists.
        return String.format("[tid=%s] %s", tid, name);
    }

}
