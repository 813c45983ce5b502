/*
 * Pairs one worker thread with a pool slot. runTarget hands over a Runnable under the object's
 * lock; the worker wakes, runs it, clears it and returns itself to the pool. poolFree sets stop,
 * so a dropped thread ends once it is idle.
 */
package com.wm.util.pool;

import com.wm.util.JournalLogger;

/**
 * A thread of a ThreadPool. It waits for a target, runs it, and goes back to its pool.
 */
public class PooledThread extends PooledObject implements Runnable {

    private final Thread thread;
    private Runnable target;
    private boolean stop;

    public PooledThread(ThreadPool pool) {
        super(pool);
        // The pool names the thread and makes it a daemon; the thread is started only in poolInit.
        thread = pool.newThread(this);
    }

    public void poolInit() {
        thread.start();
    }

    /** Ends the thread once it is idle; called when the pool drops it. */
    public synchronized void poolFree() {
        stop = true;
        notifyAll();
    }

    /** Gives the thread back to its pool without running anything. */
    public void poolRelease() {
        poolReturn();
    }

    /** Runs target on this thread. */
    public synchronized void runTarget(Runnable target) {
        // Meant for a thread just handed out by the pool, whose target is null.
        this.target = target;
        notifyAll();
    }

    public Thread getThread() {
        return thread;
    }

    public void setPriority(int priority) {
        thread.setPriority(priority);
    }

    public void interrupt() {
        thread.interrupt();
    }

    /** Called on this thread after each target, before it goes back to the pool. */
    protected void targetDone() {
    }

    public void run() {
        while (true) {
            Runnable r;
            synchronized (this) {
                // The loop guards against spurious wakeups, and an interrupt here is swallowed so
                // the thread keeps waiting.
                while (target == null && !stop) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        // an interrupt meant for a finished target
                    }
                }
                // A target wins over stop, so work already handed over still runs.
                if (target == null) {
                    return;
                }
                r = target;
            }
            try {
                r.run();
            } catch (Throwable t) {
                JournalLogger.logError(9998, 14, t);
            } finally {
                synchronized (this) {
                    // Cleared before poolReturn so the thread looks idle as soon as it can be
                    // handed out again.
                    target = null;
                }
                // Clears any interrupt aimed at the finished target so that it does not hit the
                // next one.
                Thread.interrupted();
                targetDone();
                poolReturn();
            }
        }
    }
}
