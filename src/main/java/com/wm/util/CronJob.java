/*
 * Repeats a target by rescheduling itself on a Cron after every run. schedule queues the first
 * run; run calls the target and then scheduleNext queues the following one; cancel clears the
 * pending future and sets the flag that ends the chain. The synchronized methods guard next and
 * cron between the caller's thread and the cron's threads.
 */
package com.wm.util;

import java.util.concurrent.ScheduledFuture;

/**
 * A named job that runs its target first at a time (ms since the epoch; 0 or past: at once) and
 * then every interval ms, until cancelled. An interval of 0 or less runs it once. Runs of a job
 * never overlap: the next run is timed from the start of the last one, or, for a job made with
 * doNotOverlap, from its end.
 */
public class CronJob implements Runnable {

    private final String name;
    private final Runnable target;
    private final long when;
    private final boolean doNotOverlap;
    private volatile long interval;
    private volatile boolean cancelled;
    private int priority = Thread.NORM_PRIORITY;
    private Cron cron;
    /**
     * The pending run. It is replaced on each reschedule and is null after cancel.
     */
    private ScheduledFuture<?> next;

    public CronJob(String name, Runnable target, long when, long interval) {
        // Without its own cron the job runs on the one given to schedule, with each run timed from
        // the start of the last.
        this(name, target, when, interval, null, false);
    }

    public CronJob(String name, Runnable target, long when, long interval, Cron cron, boolean doNotOverlap) {
        this.name = name;
        this.target = target;
        this.when = when;
        this.interval = interval;
        this.cron = cron;
        this.doNotOverlap = doNotOverlap;
    }

    public String getName() {
        return name;
    }

    public Runnable getTarget() {
        return target;
    }

    public long getInterval() {
        return interval;
    }

    /** The next runs come interval ms apart. */
    public void setInterval(long interval) {
        this.interval = interval;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    /** Starts the job on a cron (its own, if it was made with one). */
    public synchronized void schedule(Cron dflt) {
        // A job made without a cron needs a non-null dflt here. The first delay is reckoned from
        // now: when 2000 ms ahead gives 2000, and when 0 gives a large negative delay, which runs
        // at once.
        if (cron == null) {
            cron = dflt;
        }
        cancelled = false;
        next = cron.schedule(this, when - System.currentTimeMillis());
    }

    /** No more runs; a run under way ends normally. */
    public synchronized void cancel() {
        cancelled = true;
        if (next != null) {
            next.cancel(false);
            next = null;
        }
    }

    /**
     * With an interval of 0 or less the chain ends here and the job is marked cancelled, so
     * isCancelled is true after a one-off run.
     */
    private synchronized void scheduleNext(long delay) {
        if (!cancelled && interval > 0) {
            next = cron.schedule(this, delay);
        } else if (interval <= 0) {
            cancelled = true;
        }
    }

    public void run() {
        // A run that was already queued when cancel came does nothing.
        if (cancelled) {
            return;
        }
        long start = System.currentTimeMillis();
        Thread t = Thread.currentThread();
        int oldPriority = t.getPriority();
        t.setPriority(priority);
        try {
            target.run();
        } catch (Throwable e) {
            JournalLogger.logError(9998, 14, e);
        } finally {
            // The priority is restored because the pool thread goes on to run other tasks.
            t.setPriority(oldPriority);
            // E.g. interval 5000 and a run of 1200 ms give a delay of 3800, or 5000 with
            // doNotOverlap. A run longer than the interval gives a negative delay, which Cron
            // turns into 0.
            long delay = doNotOverlap ? interval : interval - (System.currentTimeMillis() - start);
            scheduleNext(delay);
        }
    }
}
