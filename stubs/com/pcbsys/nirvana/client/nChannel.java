// Stand-in for the messaging realm's client API (com.pcbsys.nirvana.client): an in-memory realm in this JVM, a channel: events published to it go to each of its named objects.
package com.pcbsys.nirvana.client;

import java.util.concurrent.atomic.AtomicLong;

public class nChannel {

    private final nChannelAttributes attributes;
    private final nDurableManager durables = new nDurableManager(this);
    private final AtomicLong lastEventID = new AtomicLong();
    private volatile boolean invalid;

    nChannel(nChannelAttributes attributes) {
        this.attributes = attributes;
    }

    public String getName() {
        return attributes.getName();
    }

    public nChannelAttributes getChannelAttributes() {
        return attributes;
    }

    public nDurableManager getDurableManager() {
        return durables;
    }

    /** Replaces the protocol buffer descriptors the channel's events are checked against. */
    public void updateProtobufDefinitions(java.util.List<ProtobufDescriptor> descriptors) {
        byte[][] sets = new byte[descriptors.size()][];
        for (int i = 0; i < sets.length; i++) {
            sets[i] = descriptors.get(i).getDescriptorSet();
        }
        attributes.setProtobufDescriptorSets(sets);
    }

    /** Whether the channel was deleted from the realm. */
    public boolean isStoreObjectInvalid() {
        return invalid;
    }

    void invalidate() {
        invalid = true;
        durables.clear();
    }

    /** Publishes an event; returns its id on the channel. */
    public long publish(nConsumeEvent event) throws nIllegalArgumentException {
        if (invalid) {
            throw new nIllegalArgumentException("channel " + getName() + " was deleted");
        }
        long id = lastEventID.incrementAndGet();
        for (nDurable durable : durables.all()) {
            durable.offer(event.copy(getName(), id, durable));
        }
        return id;
    }

    /**
     * Pushes the named object's events to the listener, at most window of them unacknowledged at
     * a time (in order, one at a time, for a serial named object). The selector is not evaluated:
     * every event goes to the listener.
     */
    public void addSubscriber(nEventListener listener, nDurable durable, String selector, int window)
            throws nIllegalArgumentException {
        if (invalid) {
            throw new nIllegalArgumentException("channel " + getName() + " was deleted");
        }
        durable.subscribe(listener, durable.isSerial() ? 1 : Math.max(1, window));
    }

    public void removeSubscriber(nEventListener listener) throws nIllegalArgumentException {
        for (nDurable durable : durables.all()) {
            durable.unsubscribe(listener);
        }
    }

    public void pauseSubscriber(nEventListener listener) {
        for (nDurable durable : durables.all()) {
            durable.setPaused(listener, true);
        }
    }

    public void resumeSubscriber(nEventListener listener) {
        for (nDurable durable : durables.all()) {
            durable.setPaused(listener, false);
        }
    }
}
