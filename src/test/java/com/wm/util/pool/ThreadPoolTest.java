/*
 * Runs nine sleeping targets through a ThreadPool created with 1, 3 and a name. It checks that all
 * of them finish, that no more than three run together, and that releaseAll ends the pool's
 * threads.
 */
package com.wm.util.pool;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.jupiter.api.Test;

class ThreadPoolTest {

    @Test
    void runsAtMostMaxTargetsAtOnceAndLetsTheThreadsGo() throws Exception {
        ThreadPool tp = new ThreadPool(1, 3, "ThreadPoolTest");
        AtomicInteger running = new AtomicInteger();
        AtomicInteger most = new AtomicInteger();
        AtomicInteger done = new AtomicInteger();
        for (int i = 0; i < 9; i++) {
            tp.getThread().runTarget(() -> {
                // Raises most to the number of targets running right now, atomically, so most ends
                // as the peak concurrency.
                most.accumulateAndGet(running.incrementAndGet(), Math::max);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e) {
                }
                running.decrementAndGet();
                done.incrementAndGet();
            });
        }
        tp.waitIdle();
        assertEquals(9, done.get());
        assertEquals(3, most.get());
        assertEquals(0, tp.used());

        tp.releaseAll();
        // Gives the released threads time to end before live threads are counted by the name
        // prefix the pool was given.
        Thread.sleep(100);
        long left = Thread.getAllStackTraces().keySet().stream()
                .filter(t -> t.getName().startsWith("ThreadPoolTest")).count();
        assertEquals(0, left);
    }
}
