/*
 * Delivers each event on the caller's thread and never uses the event manager's pool, unlike
 * AsyncEventQueue.
 */
package com.wm.app.b2b.server.event;

import com.wm.util.event.Event;
import com.wm.util.event.EventQueue;

/**
 * An event queue that hands each event to its subscribers on the sending thread.
 */
public class BaseEventQueue extends EventQueue {

    private static final long serialVersionUID = 1L;

    @Override
    public void sendEvent(Event e) {
        deliver(e);
    }
}
