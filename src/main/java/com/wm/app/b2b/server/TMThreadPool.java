/*
 * A ThreadPool whose pooled objects are TMPooledThreads running on daemon ServerThreads.
 * setThreadManagerImpl must link the manager, because each pooled thread reads it back through
 * getThreadManagerImpl when its job ends.
 */
package com.wm.app.b2b.server;

import com.wm.util.pool.PooledObject;
import com.wm.util.pool.ThreadPool;

/**
 * The thread pool of a ThreadManagerImpl: its threads are ServerThreads and tell the manager
 * when their job is done.
 */
class TMThreadPool extends ThreadPool {

    private ThreadManagerImpl manager;

    TMThreadPool(int min, int max) {
        super(min, max, "Server Thread Pool");
    }

    void setThreadManagerImpl(ThreadManagerImpl manager) {
        this.manager = manager;
    }

    ThreadManagerImpl getThreadManagerImpl() {
        return manager;
    }

    public PooledObject createObject() {
        return new TMPooledThread(this);
    }

    protected Thread newThread(Runnable body) {
        Thread t = new ServerThread(body, getName() + " - " + (create + 1));
        // Daemon threads do not keep the JVM running once all other threads have ended.
        t.setDaemon(true);
        return t;
    }
}
