/*
 * A static front for a single ThreadManagerImpl held in a volatile field. init creates it once and
 * shutdown releases the pool's idle threads and clears it. runTarget creates the manager on demand
 * through get. getThread, interrupt and getThreadPool read the field once into a local and do
 * nothing, or return null, while it is null.
 */
package com.wm.app.b2b.server;

import com.wm.util.pool.ThreadPool;

/**
 * The server's thread manager: runs targets on the server thread pool
 * (watt.server.threadPoolMin/watt.server.threadPool).
 */
public class ThreadManager {

    private static volatile ThreadManagerImpl impl;

    /** Makes the server thread pool from the settings; called once at start. */
    public static synchronized void init() {
        if (impl == null) {
            ThreadManagerImpl tm = new ThreadManagerImpl();
            // The new manager is initialised before it is published, so other threads never see
            // one whose init has not returned, and a failing init leaves impl null.
            tm.init();
            impl = tm;
        }
    }

    /** Lets the idle threads go; called at shutdown. */
    public static synchronized void shutdown() {
        if (impl != null) {
            impl.getThreadPool().releaseAll();
            // After shutdown, a later runTarget call builds a fresh manager through get.
            impl = null;
        }
    }

    public static ThreadManagerImpl getThreadManagerImpl() {
        return impl;
    }

    /** The server thread pool; null before the server has made it. */
    public static ThreadPool getThreadPool() {
        ThreadManagerImpl tm = impl;
        return tm == null ? null : tm.getThreadPool();
    }

    private static ThreadManagerImpl get() {
        // The volatile field is read once into a local, so the null check and the later use see
        // the same object.
        ThreadManagerImpl tm = impl;
        if (tm == null) {
            init();
            tm = impl;
        }
        return tm;
    }

    /** Runs target on a server thread, waiting as long as it takes for one; returns the job id. */
    public static String runTarget(Runnable target) {
        return get().runTarget(target);
    }

    /** Runs target on a server thread, waiting at most time ms for one (0: no limit). */
    public static String runTarget(Runnable target, long time) {
        return get().runTarget(target, time);
    }

    public static Thread getThread(String jobId) {
        ThreadManagerImpl tm = impl;
        return tm == null ? null : tm.getThread(jobId);
    }

    public static void interrupt(String jobId) {
        ThreadManagerImpl tm = impl;
        if (tm != null) {
            tm.interrupt(jobId);
        }
    }
}
