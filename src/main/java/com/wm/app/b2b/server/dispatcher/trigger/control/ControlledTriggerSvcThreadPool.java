package com.wm.app.b2b.server.dispatcher.trigger.control;

import com.wm.app.b2b.server.ThreadManager;
import com.wm.util.Config;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * The threads messaging triggers run their services on: server threads, no more at a time than
 * the server thread pool holds (watt.server.threadPool).
 */
public class ControlledTriggerSvcThreadPool {

    private static ControlledTriggerSvcThreadPool instance;

    private final Semaphore slots = new Semaphore(Config.getIntProperty(75, "watt.server.threadPool"));

    public static synchronized ControlledTriggerSvcThreadPool getInstance() {
        if (instance == null) {
            instance = new ControlledTriggerSvcThreadPool();
        }
        return instance;
    }

    /** Whether a thread is free, waiting at most timeout ms for one. */
    public boolean canExecuteUMTrigger(long timeout) {
        try {
            if (slots.tryAcquire(timeout, TimeUnit.MILLISECONDS)) {
                slots.release();
                return true;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return false;
    }

    /** Takes a thread for a task; each call is ended by one onComplete. */
    public void prepareToExecuteUMTrigger() {
        slots.acquireUninterruptibly();
    }

    /** A task gave its thread back. */
    public void onComplete(boolean executed) {
        slots.release();
    }

    public void runTarget(Runnable task) {
        ThreadManager.runTarget(task);
    }
}
