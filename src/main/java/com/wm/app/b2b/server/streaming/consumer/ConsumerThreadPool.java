/*
 * Limits how many consumer tasks run at once. runTarget claims a slot in an atomic counter and
 * starts a daemon server thread, and onComplete frees that slot. Every task started here must call
 * onComplete exactly once when it ends, or its slot stays taken for good.
 */
package com.wm.app.b2b.server.streaming.consumer;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ServerThread;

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
     * Runs the task on a server thread of its own, with an invoke state for the services that the
     * trigger's steps invoke as the server's own work (a Forward's wm.server.streaming:forward);
     * a Transform or Invoke step binds the engine's state, of the trigger's execute user.
     *
     * @throws IllegalStateException if the throttle's number of tasks already run
     */
    public void runTarget(Runnable target) {
        // Incrementing first and undoing on overflow keeps the check atomic under concurrent
        // calls. With a throttle of 2 and two tasks running, a third call counts 3, drops back to
        // 2 and throws.
        if (_active.incrementAndGet() > _throttle) {
            _active.decrementAndGet();
            throw new IllegalStateException("Event trigger thread pool is full (" + _throttle + " threads)");
        }
        ServerThread t = new ServerThread(target);
        InvokeState state = new InvokeState();
        state.setCheckAccess(false);
        t.setInvokeState(state);
        // As a daemon thread, a running consumer task does not stop the JVM from exiting.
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
