// Stand-in for the maker's event-streaming API: turns the bytes of a topic's events into values.
package com.talrero.eventstreaming.api.serialization;

public interface Deserializer<T> {

    T deserialize(String topic, byte[] data);
}
