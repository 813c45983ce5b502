// Stand-in for the messaging realm's client API (com.pcbsys.nirvana.client): an in-memory realm in this JVM, an event as a subscriber receives it.
package com.pcbsys.nirvana.client;

public class nConsumeEvent {

    private final String tag;
    private final byte[] data;
    private String channelName;
    private long eventID;
    private nDurable durable;

    /** An event to publish: its tag and its data. */
    public nConsumeEvent(String tag, byte[] data) {
        this.tag = tag;
        this.data = data;
    }

    nConsumeEvent copy(String channel, long id, nDurable to) {
        nConsumeEvent e = new nConsumeEvent(tag, data);
        e.channelName = channel;
        e.eventID = id;
        e.durable = to;
        return e;
    }

    public String getEventTag() {
        return tag;
    }

    public byte[] getEventData() {
        return data;
    }

    public String getChannelName() {
        return channelName;
    }

    public long getEventID() {
        return eventID;
    }

    /** Events of this realm are kept until acknowledged. */
    public boolean isPersistant() {
        return true;
    }

    public void ack() {
        if (durable != null) {
            durable.ack(this);
        }
    }

    /** Gives the event back: with redeliver it is delivered again, ahead of later events. */
    public void rollback(boolean redeliver, boolean inOrder) {
        if (durable != null) {
            durable.rollback(this, redeliver);
        }
    }
}
