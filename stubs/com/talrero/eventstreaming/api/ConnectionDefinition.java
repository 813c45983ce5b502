// Stand-in for the maker's event-streaming API: a provider of connections to one kind of event broker.
package com.talrero.eventstreaming.api;

import com.talrero.eventstreaming.api.exceptions.StreamingException;

import java.util.Map;

public interface ConnectionDefinition {

    /** The provider's name, matched (ignoring case) with an alias's type. */
    String getName();

    default boolean runtimeSupported() {
        return true;
    }

    ConnectionGroup createConnectionGroup(Map<String, Object> configuration) throws StreamingException;
}
