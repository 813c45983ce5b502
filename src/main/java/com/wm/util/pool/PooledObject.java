/*
 * Supplies the hooks that ObjectPool calls, poolInit from make and poolFree from drop, with
 * poolReturn as the way back into release.
 */
package com.wm.util.pool;

/**
 * An object an ObjectPool hands out. poolInit() readies it when the pool makes it, poolReturn()
 * gives it back for reuse, and poolFree() releases what it holds when the pool drops it.
 */
public abstract class PooledObject {

    protected ObjectPool pool;

    protected PooledObject(ObjectPool pool) {
        this.pool = pool;
    }

    /** Readies the object; called once, when the pool creates it. */
    public void poolInit() {
    }

    /** Releases what the object holds; called when the pool drops it. */
    public void poolFree() {
    }

    /** Gives the object back to its pool. */
    public void poolReturn() {
        // An object made without a pool is simply not returned.
        if (pool != null) {
            pool.release(this);
        }
    }
}
