/*
 * Sends each event to its subscribers on the event manager's pool. EventManager.threadPool is read
 * on every send, so events sent before the pool exists are delivered on the caller's thread.
 */
package com.wm.app.b2b.server.event;

import com.wm.util.event.Event;
import com.wm.util.event.EventQueue;

/**
 * An event queue that hands each event to its subscribers on a thread of the event manager's
 * pool (on the sending thread while the pool is not set up).
 */
public class AsyncEventQueue extends EventQueue {

    private static final long serialVersionUID = 1L;

    @Override
    public void sendEvent(Event e) {
        EMThreadPool pool = EventManager.threadPool;
        if (pool == null) {
            deliver(e);
        } else {
            // pool.run blocks the sending thread while the pool is suspended, then runs the
            // delivery on a pooled thread.
            pool.run(() -> deliver(e));
        }
    }
}
