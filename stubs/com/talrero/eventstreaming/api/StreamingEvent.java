// Stand-in for the maker's event-streaming API: one event, its key, value, id and timestamp.
package com.talrero.eventstreaming.api;

public interface StreamingEvent<K, V> {

    K getKey();

    V getValue();

    EventId getEventId();

    Long getTimestamp();
}
