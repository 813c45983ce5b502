/*
 * Specializes ObjectPool for PooledThread: createObject makes one thread per slot, newThread names
 * the threads in order, and stepUp, stepDown and reset move the maximum. The pool never grows past
 * its maximum. Threads beyond a lowered maximum are dropped as they come back, and that stops
 * them.
 */
package com.wm.util.pool;

/**
 * A pool of threads: getThread() hands out an idle PooledThread (making one while under the
 * maximum, else waiting), which runs one target and then returns to the pool.
 */
public class ThreadPool extends ObjectPool {

    private final int initialMin;
    private final int initialMax;
    private int stepSize = 1;
    private int threadCount;

    public ThreadPool(int min, int max, String name) {
        // Not growable, so the maximum is a hard limit.
        super(min, max, name, false);
        initialMin = min;
        initialMax = max;
        // Starts min threads at once; they sit waiting for targets.
        initPool();
    }

    public PooledObject createObject() {
        return new PooledThread(this);
    }

    /** Makes the thread a pooled thread runs on; its name numbers the pool's threads. */
    protected Thread newThread(Runnable body) {
        Thread t;
        synchronized (this) {
            // Names run "name - 1", "name - 2" and so on; the counter only rises, so no number is
            // reused.
            t = new Thread(body, getName() + " - " + (++threadCount));
        }
        t.setDaemon(true);
        return t;
    }

    /** An idle thread; waits for one when all are busy. */
    public PooledThread getThread() {
        // allocate(0) waits with no time limit.
        return (PooledThread) allocate(0);
    }

    public String getPoolName() {
        return getName();
    }

    /** Number of threads handed out and not yet back. */
    public synchronized int used() {
        // allocatable minus the room left to create is the number of free threads; with 5 made and
        // 2 free, 3 are in use.
        int free = allocatable() - Math.max(0, getMaxSize() - create);
        return create - free;
    }

    /** Waits until no thread of the pool is busy. */
    public synchronized void waitIdle() {
        while (used() > 0) {
            try {
                // Woken by release, which notifies on the pool's monitor after each thread comes
                // back.
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    public synchronized int getStepSize() {
        return stepSize;
    }

    public synchronized void setStepSize(int size) {
        stepSize = Math.max(1, size);
    }

    public void stepUp() {
        stepUp(1);
    }

    /** Raises the maximum by units steps. */
    public synchronized void stepUp(int units) {
        // With step size 5, stepUp(2) raises a maximum of 10 to 20.
        setBounds(getMinSize(), getMaxSize() + units * stepSize);
    }

    public void stepDown() {
        stepDown(1);
    }

    /** Lowers the maximum by units steps, not below the minimum or one. */
    public synchronized void stepDown(int units) {
        // With min 2, max 10 and step 5, stepDown(3) stops at 2 rather than going to -5.
        setBounds(getMinSize(), Math.max(Math.max(1, getMinSize()), getMaxSize() - units * stepSize));
    }

    /** Back to the bounds the pool was made with. */
    public void reset() {
        setBounds(initialMin, initialMax);
    }
}
