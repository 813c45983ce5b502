/*
 * Holds the topic, partition and offset that identify an event; only the partition can change
 * after construction.
 */
package com.talrero.is.eventstreaming.mock;

import com.talrero.eventstreaming.api.EventId;

public class EventIdImpl implements EventId {

    private String _topic;

    private int _partition;

    private long _offset;

    public EventIdImpl(String topic, int partition, long offset) {
        this._topic = topic;
        this._partition = partition;
        this._offset = offset;
    }

    public String getTopic() {
        return _topic;
    }

    public int getPartition() {
        return _partition;
    }

    public long getOffset() {
        return _offset;
    }

    public void setPartition(int paritition) {
        _partition = paritition;
    } 
    
    /**
     * For example, topic "app.log", partition 0 and offset 5 print as "app.log 0-5".
     */
    public String toString() {
        return _topic + " " + _partition + "-" + _offset;
    }
}
