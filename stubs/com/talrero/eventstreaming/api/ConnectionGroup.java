// Stand-in for the maker's event-streaming API: one connection to a broker, making consumers, producers and transactions.
package com.talrero.eventstreaming.api;

import com.talrero.eventstreaming.api.exceptions.StreamingException;
import com.talrero.eventstreaming.api.exceptions.TooManyConsumersException;

import java.io.IOException;
import java.util.Map;

public interface ConnectionGroup {

    /** Checks that the broker can be reached, not the resources within it. */
    void validate() throws StreamingException;

    void close() throws IOException, StreamingException;

    <K, V> Consumer<K, V> createConsumer(Map<String, Object> configuration) throws StreamingException, TooManyConsumersException;

    <K, V> Producer<K, V> createProducer(Map<String, Object> configuration) throws StreamingException;

    Transaction createTransaction(Map<String, Object> configuration) throws StreamingException;
}
