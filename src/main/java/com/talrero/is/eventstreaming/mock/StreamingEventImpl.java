/*
 * Holds a key, value, event id and timestamp fixed at construction, with no setters. The topic
 * name and partition are not read from the event id; they are always null and 0.
 */
package com.talrero.is.eventstreaming.mock;

import com.talrero.eventstreaming.api.EventId;
import com.talrero.eventstreaming.api.StreamingEvent;

public class StreamingEventImpl<K, V> implements StreamingEvent<K, V> {

    private K _key;

    private V _value;

    private EventId _eventId;

    private Long _timestamp;

    /**
     * The primitive timestamp is boxed into the Long field, so getTimestamp never returns null.
     */
    public StreamingEventImpl(K key, V value, EventId eventId, long timestamp) {
        this._key = key;
        this._value = value;
        this._eventId = eventId;
        this._timestamp = timestamp;
    }
    
    public String getTopicName() {
        return null;
    }
    
    public int getPartition() {
        return 0;
    }

    @Override
    public K getKey() {
        return _key;
    }

    @Override
    public V getValue() {
        return _value;
    }

    @Override
    public EventId getEventId() {
        return _eventId;
    }

    @Override
    public Long getTimestamp() {
        return _timestamp;
    }

}
