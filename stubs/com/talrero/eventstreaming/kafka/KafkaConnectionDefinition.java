// Stand-in for the maker's Kafka event-streaming provider; it hands on to Apache kafka-clients.
package com.talrero.eventstreaming.kafka;

import com.talrero.eventstreaming.api.ConnectionDefinition;
import com.talrero.eventstreaming.api.ConnectionGroup;

import java.util.Map;

public class KafkaConnectionDefinition implements ConnectionDefinition {

    @Override
    public String getName() {
        return "Kafka";
    }

    @Override
    public ConnectionGroup createConnectionGroup(Map<String, Object> configuration) {
        return new KafkaConnectionGroup(configuration);
    }
}
