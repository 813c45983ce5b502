/*
 * Tracks, under the pool's lock, create (the objects in existence) and the free stack of idle
 * ones. allocate takes from the stack, makes objects through createObject while create is under
 * maxSize, or waits on the pool's monitor. release and setBounds wake the waiters, and objects
 * leave the count only through drop, which release uses once more than maxSize exist.
 */
package com.wm.util.pool;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * A bounded pool of reusable objects. At most maxSize objects exist at once; allocate() hands
 * out a free one, makes a new one while under the bound, or waits for one to come back.
 */
public abstract class ObjectPool {

    private final String name;
    private final boolean growable;
    private int minSize;
    private int maxSize;

    /** number of objects made and not yet dropped */
    protected int create;

    /**
     * Used as a stack, so the most recently returned object is handed out first.
     */
    private final Deque<PooledObject> free = new ArrayDeque<PooledObject>();

    protected ObjectPool(int minSize, int maxSize, String name, boolean growable) {
        this.minSize = minSize;
        this.maxSize = maxSize;
        this.name = name;
        this.growable = growable;
    }

    /** Makes a new pooled object. */
    public abstract PooledObject createObject();

    public String getName()           { return name;}
    public synchronized int getMinSize() { return minSize;}
    public synchronized int getMaxSize() { return maxSize;}

    public synchronized void setBounds(int min, int max) {
        minSize = Math.max(0, min);
        // max is raised to min when smaller, so setBounds(5, 2) gives 5 and 5; waiters are woken
        // so that a raised maximum lets them make objects.
        maxSize = Math.max(minSize, max);
        notifyAll();
    }

    /** Makes objects up to the minimum size. */
    public synchronized void initPool() {
        while (create < minSize) {
            free.push(make());
        }
    }

    /** Number of objects that can be handed out without waiting. */
    public synchronized int allocatable() {
        // With maxSize 4, create 3 and one object free, this gives 1 + 1 = 2.
        return free.size() + Math.max(0, maxSize - create);
    }

    public PooledObject allocate(long timeout) {
        return allocate(true, timeout);
    }

    /**
     * Hands out an object; when none is free and the pool is full, waits up to timeout ms
     * (0: no limit) if wait is set. Returns null when none could be had.
     */
    public synchronized PooledObject allocate(boolean wait, long timeout) {
        long end = System.currentTimeMillis() + timeout;
        while (true) {
            if (!free.isEmpty()) {
                return free.pop();
            }
            // A growable pool with maxSize 0 or less has no limit.
            if (create < maxSize || (growable && maxSize <= 0)) {
                return make();
            }
            if (!wait) {
                return null;
            }
            // With timeout 0 or less, left is 0 and wait(0) blocks until notified; with timeout
            // 500, after 300 ms of waiting 200 ms remain.
            long left = timeout <= 0 ? 0 : end - System.currentTimeMillis();
            if (timeout > 0 && left <= 0) {
                return null;
            }
            try {
                wait(left);
            } catch (InterruptedException e) {
                // The interrupt flag is restored for the caller and no object is handed out.
                Thread.currentThread().interrupt();
                return null;
            }
        }
    }

    private PooledObject make() {
        PooledObject o = createObject();
        // Runs inside the pool's lock, so createObject and poolInit run under it too.
        create++;
        o.poolInit();
        return o;
    }

    /** Takes an object back; one beyond the bounds is dropped. */
    public synchronized void release(PooledObject o) {
        // After the maximum is lowered, for example from 10 to 8 with 10 objects made, the next
        // two returned are dropped instead of kept.
        if (create > maxSize) {
            drop(o);
        } else {
            free.push(o);
        }
        notifyAll();
    }

    private void drop(PooledObject o) {
        create--;
        o.poolFree();
    }

    /** Drops every free object. */
    public synchronized void releaseAll() {
        // Handed-out objects are not touched; they stay counted until they come back.
        while (!free.isEmpty()) {
            drop(free.pop());
        }
        notifyAll();
    }
}
