/*
 * Keeps a subscriber list that subscribe, unsubscribe and enableSubscriber change under the
 * queue's lock. Subclasses decide in sendEvent when to call deliver, which walks a snapshot of
 * that list without taking the queue's lock.
 */
package com.wm.util.event;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.Vector;

import com.wm.util.JournalLogger;

/**
 * The subscribers of one event type. sendEvent hands an event to them (at once, or on other
 * threads, as the kind of queue decides); each enabled subscriber gets it in the order they
 * subscribed, and one that fails does not keep it from the others.
 */
public abstract class EventQueue implements Serializable {

    private static final long serialVersionUID = 1L;

    private final Vector<EventSubscriber> subscribers = new Vector<EventSubscriber>();

    public abstract void sendEvent(Event e);

    /** Hands the event to each enabled subscriber. */
    protected void deliver(Event e) {
        // Iterating a copy lets subscribers come and go, even from inside processEvent, without
        // disturbing this loop; one added now first gets the next event.
        for (EventSubscriber s : subscribers.toArray(new EventSubscriber[0])) {
            if (s.isEnabled()) {
                try {
                    s.processEvent(e);
                } catch (Throwable t) {
                    // Anything thrown, errors included, is logged so that the remaining
                    // subscribers still get the event.
                    JournalLogger.logError(9998, 14, t);
                }
            }
        }
    }

    public synchronized void subscribe(EventSubscriber s) {
        subscribers.add(s);
    }

    /** Removes the subscriber of the id; true if there was one. */
    public synchronized boolean unsubscribe(int id) {
        for (EventSubscriber s : subscribers) {
            if (s.getID() == id) {
                // Only the first subscriber with the id goes, and returning at once keeps the
                // removal from breaking the loop.
                return subscribers.remove(s);
            }
        }
        return false;
    }

    public synchronized void enableSubscriber(int id, boolean enable) {
        // Every subscriber with the id changes, since ids are not checked for uniqueness here.
        for (EventSubscriber s : subscribers) {
            if (s.getID() == id) {
                s.setEnabled(enable);
            }
        }
    }

    public Enumeration getSubscribers() {
        return new Vector<EventSubscriber>(subscribers).elements();
    }

    public int getSubscriberCount() {
        return subscribers.size();
    }
}
