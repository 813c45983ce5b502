package com.wm.util.sync;

/**
 * A gate: while signaled, semWait() passes at once; after semReset() it blocks until semPost().
 */
public class LatchedSemaphore {

    private boolean signaled;

    public LatchedSemaphore(boolean signaled) {
        this.signaled = signaled;
    }

    public synchronized void semWait() throws InterruptedException {
        while (!signaled) {
            wait();
        }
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
