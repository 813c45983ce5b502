// Stand-in for the maker's event-streaming API: a transaction spanning the sends of its producers.
package com.talrero.eventstreaming.api;

import com.talrero.eventstreaming.api.exceptions.StreamingException;

public interface Transaction {

    void withProducers(Producer<?, ?>... producers) throws StreamingException;

    void begin() throws StreamingException;

    void commit() throws StreamingException;

    void abort() throws StreamingException;
}
