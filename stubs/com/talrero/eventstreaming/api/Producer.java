// Stand-in for the maker's event-streaming API: a producer that sends events to a topic.
package com.talrero.eventstreaming.api;

import com.talrero.eventstreaming.api.exceptions.StreamingException;

import java.io.Closeable;
import java.io.IOException;

public interface Producer<K, V> extends Closeable {

    void send(StreamingEvent<K, V> streamingEvent) throws StreamingException;

    StreamingEvent<K, V> createStreamingEvent(K key, V value);

    StreamingEvent<K, V> createStreamingEvent(K key, V value, Long timestamp);

    @Override
    void close() throws IOException;
}
