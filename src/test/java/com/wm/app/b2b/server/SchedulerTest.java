/*
 * Checks the scheduler with a CronJob that repeats until it is cancelled and a one-off task that
 * runs once after its delay and leaves the task list.
 */
package com.wm.app.b2b.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

import com.wm.util.CronJob;

class SchedulerTest {

    @Test
    void repeatsUntilCancelled() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        CountDownLatch three = new CountDownLatch(3);
        CronJob job = new CronJob("repeat-test", () -> {
            runs.incrementAndGet();
            three.countDown();
        }, 0L, 20L);
        Scheduler.scheduleTask(job);
        assertTrue(Arrays.asList(Scheduler.getTaskList()).contains(job));
        assertTrue(three.await(5, TimeUnit.SECONDS), "job did not repeat");

        Scheduler.cancelTask(job);
        assertTrue(job.isCancelled());
        assertFalse(Arrays.asList(Scheduler.getTaskList()).contains(job));
        // The first sleep lets a run already under way finish before the count is taken. The next
        // 120 ms span six periods, so a job still scheduled would raise the count.
        Thread.sleep(60);
        int after = runs.get();
        Thread.sleep(120);
        assertEquals(after, runs.get(), "job ran after cancel");
    }

    @Test
    void oneOffTaskRunsOnceAfterDelayAndLeavesTheList() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        long start = System.currentTimeMillis();
        CountDownLatch ran = new CountDownLatch(1);
        long[] at = new long[1];
        CronJob job = Scheduler.scheduleTask("once-test", () -> {
            at[0] = System.currentTimeMillis();
            runs.incrementAndGet();
            ran.countDown();
        }, 100, 0, Thread.NORM_PRIORITY);
        assertTrue(ran.await(5, TimeUnit.SECONDS));
        // Allows 10 ms under the delay for clock granularity.
        assertTrue(at[0] - start >= 90, "ran too early");
        // Gives a second run time to happen, if one were scheduled, before checking that there was
        // exactly one.
        Thread.sleep(100);
        assertEquals(1, runs.get());
        assertTrue(job.isCancelled());
        assertFalse(Arrays.asList(Scheduler.getTaskList()).contains(job));
    }
}
