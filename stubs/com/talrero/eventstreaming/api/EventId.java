// Stand-in for the maker's event-streaming API: the position of an event (topic, partition, offset).
package com.talrero.eventstreaming.api;

public interface EventId {
}
