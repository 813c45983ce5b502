/*
 * Wraps a pool of daemon threads that runs one-off tasks after a delay in milliseconds; CronJob
 * repeats work by chaining such tasks, one per run.
 */
package com.wm.util;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs timed work: each CronJob (and each one-off task) at its time, on the cron's threads.
 */
public class Cron {

    private final ScheduledThreadPoolExecutor executor;

    public Cron(final String name, int threads) {
        final AtomicInteger n = new AtomicInteger();
        // The thread count is raised to at least 1. Threads are named after the cron with a
        // running count, e.g. "name - 1", and as daemons they never keep the JVM alive.
        executor = new ScheduledThreadPoolExecutor(Math.max(1, threads), new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + " - " + n.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
        // Cancelled tasks leave the queue at once instead of waiting there until their delay
        // passes.
        executor.setRemoveOnCancelPolicy(true);
        // threads are made as jobs come due and end after a minute without work
        executor.setKeepAliveTime(60, TimeUnit.SECONDS);
        // The keep-alive must be set first, because the executor refuses core time-out while the
        // keep-alive is zero.
        executor.allowCoreThreadTimeOut(true);
    }

    /** Runs task once, delay ms from now. */
    public ScheduledFuture<?> schedule(Runnable task, long delay) {
        // A negative delay, e.g. from a start time already past, becomes 0.
        return executor.schedule(task, Math.max(0, delay), TimeUnit.MILLISECONDS);
    }

    /** Stops the cron; jobs not yet run are dropped. */
    public void shutdown() {
        // Running tasks are interrupted, and the list of queued tasks it returns is dropped.
        executor.shutdownNow();
    }
}
