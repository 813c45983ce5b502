/*
 * Keeps one shared Cron, made on first use, and a list of the jobs handed to it. A job is listed
 * under the class lock and then scheduled on the Cron. Cancelled jobs are pruned whenever a job is
 * added or the list is read. shutdown cancels every job and drops the Cron, so the next getCron
 * makes a fresh one.
 */
package com.wm.app.b2b.server;

import java.util.ArrayList;
import java.util.List;

import com.wm.util.Config;
import com.wm.util.Cron;
import com.wm.util.CronJob;

/**
 * The server's scheduler of internal jobs (session sweeper, resource monitors, key refreshes,
 * log rotation): repeating CronJobs and one-off tasks, run on the scheduler's threads
 * (at most watt.server.scheduler.threadThrottle of them).
 */
public class Scheduler {

    private static Cron cron;
    private static final List<CronJob> jobs = new ArrayList<CronJob>();

    public static synchronized Cron getCron() {
        if (cron == null) {
            // The thread throttle is read once, when the Cron is made, and is 75 when unset.
            cron = new Cron("Service Thread Pool - Scheduler", Config.getIntProperty(75, "watt.server.scheduler.threadThrottle"));
        }
        return cron;
    }

    public static void scheduleTask(CronJob job) {
        synchronized (Scheduler.class) {
            jobs.removeIf(CronJob::isCancelled);
            // A job already listed is not added twice, but it is still passed to schedule below.
            if (!jobs.contains(job)) {
                jobs.add(job);
            }
        }
        // Scheduling runs outside the lock, so other callers of the list do not wait on it.
        job.schedule(getCron());
    }

    /**
     * Runs target delay ms from now and then every interval ms (once when interval is 0), at
     * the given thread priority. Returns the job.
     */
    public static CronJob scheduleTask(String name, Runnable target, long delay, long interval, int priority) {
        // A negative delay is clamped to zero, so the first run is never set in the past.
        CronJob job = new CronJob(name, target, System.currentTimeMillis() + Math.max(0, delay), interval);
        job.setPriority(priority);
        scheduleTask(job);
        return job;
    }

    public static void cancelTask(CronJob job) {
        job.cancel();
        synchronized (Scheduler.class) {
            jobs.remove(job);
        }
    }

    /** The jobs scheduled and not cancelled. */
    public static synchronized CronJob[] getTaskList() {
        jobs.removeIf(CronJob::isCancelled);
        return jobs.toArray(new CronJob[0]);
    }

    /** Cancels every job and stops the scheduler's threads; called at shutdown. */
    public static synchronized void shutdown() {
        for (CronJob job : jobs) {
            job.cancel();
        }
        jobs.clear();
        if (cron != null) {
            cron.shutdown();
            // Clearing the field lets a later start in the same JVM build a new Cron.
            cron = null;
        }
    }
}
