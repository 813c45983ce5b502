/*
 * The event manager's thread pool, with a suspended flag guarded by the pool's monitor. run blocks
 * callers while the flag is set, and resume clears it and wakes every waiter.
 */
package com.wm.app.b2b.server.event;

import com.wm.control.ControlException;
import com.wm.util.pool.ThreadPool;

/**
 * The event manager's threads. While suspended, events wait to be delivered.
 */
public class EMThreadPool extends ThreadPool {

    private boolean suspended = false;

    public EMThreadPool(int min, int max) {
        super(min, max, "Event Manager Thread Pool");
    }

    /**
     * Run a delivery on a pooled thread, once the pool is not suspended.
     */
    void run(Runnable target) {
        synchronized (this) {
            // A loop rather than an if, so a waiter checks the flag again after a spurious wakeup
            // or a suspend that follows a resume.
            while (suspended) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interrupted wait drops the delivery: the target never runs and the
                    // interrupt flag is restored.
                    return;
                }
            }
        }
        // Runs outside the monitor, so taking a thread does not block suspend or resume. A suspend
        // that arrives after the check does not stop this delivery.
        getThread().runTarget(target);
    }

    public synchronized void suspend() throws ControlException {
        suspended = true;
    }

    public synchronized void resume() throws ControlException {
        suspended = false;
        notifyAll();
    }

    public int getPriority() throws ControlException {
        return Thread.NORM_PRIORITY;
    }

    public String getIdentity() throws ControlException {
        return getPoolName();
    }
}
