/*
 * A bounded first-in first-out hand-off between threads, all guarded by the queue's own monitor.
 * enq waits while the list holds max entries, deq waits while it is empty, and every change calls
 * notifyAll so that waiters on both sides recheck their condition.
 */
package com.wm.util.sync;

import java.util.LinkedList;

/**
 * A first-in first-out queue between threads: deq waits for an entry, enq waits while the queue
 * holds its maximum.
 */
public class SimpleQueue {

    private final LinkedList<Object> items = new LinkedList<>();
    private int max = Integer.MAX_VALUE;

    public synchronized void setMax(int max) {
        // A zero or negative max means no bound. The notifyAll lets producers that were waiting
        // under a smaller bound proceed.
        this.max = max > 0 ? max : Integer.MAX_VALUE;
        notifyAll();
    }

    public synchronized void enq(Object o) {
        while (items.size() >= max) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // On interrupt the flag is restored and the entry is still added, even when the
                // queue is full.
                break;
            }
        }
        items.addLast(o);
        notifyAll();
    }

    public synchronized Object deq() {
        while (items.isEmpty()) {
            try {
                wait();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                // A null return may mean the thread was interrupted, not that null was queued.
                return null;
            }
        }
        Object o = items.removeFirst();
        notifyAll();
        return o;
    }

    public synchronized boolean isEmpty() {
        return items.isEmpty();
    }

    public synchronized int size() {
        return items.size();
    }
}
