/*
 * Subscription filter that accepts every event. Equality and the hash use the subscriber's
 * identity, which lets the event manager spot duplicates and remove subscriptions.
 */
package com.wm.app.b2b.server.mon.event;

/**
 * A subscription filter that hands every event to its subscriber; two filters of one subscriber
 * are the same subscription.
 */
public class MatchAllEvents {

    private final ISEventSubscriber subscriber;

    public MatchAllEvents(ISEventSubscriber subscriber) {
        this.subscriber = subscriber;
    }

    public boolean matches(Object event) {
        return true;
    }

    public ISEventSubscriber getSubscriber() {
        return subscriber;
    }

    @Override
    public boolean equals(Object o) {
        // Compares by reference, not by the subscriber's own equals, to match the identity hash
        // below.
        return o instanceof MatchAllEvents && ((MatchAllEvents) o).subscriber == subscriber;
    }

    @Override
    public int hashCode() {
        return System.identityHashCode(subscriber);
    }
}
