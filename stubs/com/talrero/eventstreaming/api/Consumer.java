// Stand-in for the maker's event-streaming API: a consumer that polls events from a topic.
package com.talrero.eventstreaming.api;

import com.talrero.eventstreaming.api.exceptions.StreamingException;

import java.io.Closeable;
import java.io.IOException;
import java.time.Duration;

public interface Consumer<K, V> extends Closeable {

    /** Unique among the consumers of one connection group. */
    long getIdentifier();

    StreamingEvents<K, V> receive(Duration duration) throws StreamingException;

    /** Makes a blocked receive throw WakeupException. */
    void wakeup();

    void acknowledge(EventId eventId) throws StreamingException;

    @Override
    void close() throws IOException;
}
