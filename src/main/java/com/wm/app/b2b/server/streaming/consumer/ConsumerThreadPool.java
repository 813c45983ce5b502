package com.wm.app.b2b.server.streaming.consumer;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The threads the event triggers' consumer tasks run on, at most the throttle at a time. A task
 * tells the pool when its thread ends (onComplete).
 */
public class ConsumerThreadPool {

    private final int _throttle;

    private final AtomicInteger _active = new AtomicInteger();

    private ConsumerThreadPool(int throttle) {
        _throttle = throttle;
    }

    public static ConsumerThreadPool create(int throttle) {
        return new ConsumerThreadPool(throttle);
    }

    /**
     * Runs the task on a thread of its own.
     *
     * @throws IllegalStateException if the throttle's number of tasks already run
     */
    public void runTarget(Runnable target) {
        if (_active.incrementAndGet() > _throttle) {
            _active.decrementAndGet();
            throw new IllegalStateException("Event trigger thread pool is full (" + _throttle + " threads)");
        }
        Thread t = new Thread(target);
        t.setDaemon(true);
        t.start();
    }

    /** Called by a task when its thread ends. */
    public void onComplete() {
        _active.decrementAndGet();
    }

    public int getActiveCount() {
        return _active.get();
    }
}
