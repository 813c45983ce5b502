/*
 * Keeps one boolean under the object's lock. semPost sets it and wakes every waiter, and semReset
 * clears it without waking anyone. Both semWait forms loop on it, so the gate stays open for any
 * number of passes until it is reset.
 */
package com.wm.util.sync;

/**
 * A gate: while signaled, semWait() passes at once; after semReset() it blocks until semPost().
 */
public class LatchedSemaphore {

    private boolean signaled;

    /** A gate that starts closed. */
    public LatchedSemaphore() {
        this(false);
    }

    public LatchedSemaphore(boolean signaled) {
        this.signaled = signaled;
    }

    public synchronized void semWait() throws InterruptedException {
        // The loop rechecks after spurious wakeups, and after a post that was reset again before
        // this thread ran.
        while (!signaled) {
            wait();
        }
    }

    /** Waits until signaled, at most timeout ms (0 or less: no limit). True when signaled. */
    public synchronized boolean semWait(long timeout) throws InterruptedException {
        if (timeout <= 0) {
            semWait();
            return true;
        }
        long end = System.currentTimeMillis() + timeout;
        long left = timeout;
        while (!signaled && left > 0) {
            wait(left);
            // Recomputed from the deadline: with timeout 1000, a wakeup at 400 ms while still
            // closed waits 600 ms more.
            left = end - System.currentTimeMillis();
        }
        return signaled;
    }

    public synchronized void semPost() {
        signaled = true;
        notifyAll();
    }

    public synchronized void semReset() {
        signaled = false;
    }

    public synchronized boolean isSignaled() {
        return signaled;
    }
}
