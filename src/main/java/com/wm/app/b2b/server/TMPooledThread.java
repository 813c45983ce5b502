/*
 * A pooled thread that remembers, through setId, the job id it currently runs under. When the
 * target finishes, it asks the pool's ThreadManagerImpl to clean up that job and clears the id and
 * the thread's invoke state. This way the next target starts with no state left from the previous
 * one, and nothing is cleaned up while the pool has no manager.
 */
package com.wm.app.b2b.server;

import com.wm.util.pool.PooledThread;

/**
 * A ServerThread of a ThreadManagerImpl's pool, known to the manager by its job id while it
 * runs a target.
 */
class TMPooledThread extends PooledThread {

    private final TMThreadPool tmPool;
    private String id;

    TMPooledThread(TMThreadPool pool) {
        super(pool);
        this.tmPool = pool;
    }

    void setId(String id) {
        this.id = id;
    }

    /** Drops the job from the manager and the finished work's state from the thread. */
    protected void targetDone() {
        ThreadManagerImpl tm = tmPool.getThreadManagerImpl();
        if (tm != null) {
            tm.cleanup(id);
        }
        id = null;
        ((ServerThread) getThread()).setInvokeState(null);
    }
}
