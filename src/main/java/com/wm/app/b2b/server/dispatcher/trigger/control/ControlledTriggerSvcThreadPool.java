/*
 * Limits how many trigger tasks run at once with counting semaphores on two levels: the
 * server-wide instance, sized from watt.server.threadPool, and per-trigger controllers that point
 * to it. A task first checks canExecuteUMTrigger, then takes permits with
 * prepareToExecuteUMTrigger and returns them with onComplete. Each of these calls is passed on to
 * the server level. runTarget hands the task to ThreadManager.
 */
package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.util.Config;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The threads messaging triggers run their services on: server threads, no more at a time than
 * the server thread pool holds (watt.server.threadPool), and, through a trigger's own controller,
 * no more of one trigger's at a time than its threads.
 */
public class ControlledTriggerSvcThreadPool {

    private static ControlledTriggerSvcThreadPool instance;

    private final Semaphore slots;
    /** The server-wide controller a trigger's controller takes its threads from; null for that one. */
    private final ControlledTriggerSvcThreadPool server;

    private ControlledTriggerSvcThreadPool(int threads, ControlledTriggerSvcThreadPool server) {
        slots = new Semaphore(threads);
        this.server = server;
    }

    public static synchronized ControlledTriggerSvcThreadPool getInstance() {
        if (instance == null) {
            instance = new ControlledTriggerSvcThreadPool(Config.getIntProperty(75, "watt.server.threadPool"), null);
        }
        return instance;
    }

    /** The controller of one trigger: at most threads of its tasks at once, on the threads of pool. */
    public static ControlledTriggerSvcThreadPool forTrigger(int threads, ControlledTriggerSvcThreadPool pool) {
        // A thread count below one is raised to one, so 0 or -3 still lets one task run at a time.
        return new ControlledTriggerSvcThreadPool(Math.max(1, threads), pool);
    }

    /** Whether a thread is free, waiting at most timeout ms for one. */
    public boolean canExecuteUMTrigger(long timeout) {
        try {
            // The permit is only tested and is released at once, so another thread may take it
            // before prepareToExecuteUMTrigger runs. The server level then waits up to its own
            // full timeout, so the whole call can take up to twice the timeout.
            if (slots.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                slots.release();
                return server == null || server.canExecuteUMTrigger(timeout);
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and reports that no thread is free.
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /** Takes a thread for a task; each call is ended by one onComplete. */
    public void prepareToExecuteUMTrigger() {
        // Blocks, ignoring interrupts, on the trigger's permit first and then on the server's. The
        // same order is used on every call, so a waiting task holds at most its own trigger's
        // permit.
        slots.acquireUninterruptibly();
        if (server != null) {
            server.prepareToExecuteUMTrigger();
        }
    }

    /** A task gave its thread back. */
    public void onComplete(boolean executed) {
        // Each call must match one prepareToExecuteUMTrigger, because a Semaphore release adds a
        // permit even when none was taken.
        slots.release();
        if (server != null) {
            server.onComplete(executed);
        }
    }

    public void runTarget(Runnable task) {
        ThreadManager.runTarget(task);
    }
}
