// Stand-in for the maker's Kafka event-streaming provider: a transaction over transactional kafka-clients producers.
package com.talrero.eventstreaming.kafka;

import com.talrero.eventstreaming.api.Producer;
import com.talrero.eventstreaming.api.Transaction;
import com.talrero.eventstreaming.api.exceptions.StreamingException;

import java.util.ArrayList;
import java.util.List;

public class KafkaTransaction implements Transaction {

    private final List<KafkaStreamingProducer> producers = new ArrayList<>();

    @Override
    public void withProducers(Producer<?, ?>... list) throws StreamingException {
        for (Producer<?, ?> p : list) {
            if (!(p instanceof KafkaStreamingProducer)) {
                throw new StreamingException("Not a Kafka producer: " + p);
            }
            producers.add((KafkaStreamingProducer) p);
        }
    }

    @Override
    public void begin() throws StreamingException {
        try {
            for (KafkaStreamingProducer p : producers) {
                p.producer.beginTransaction();
                p.inTransaction = true;
            }
        } catch (Exception e) {
            throw new StreamingException("Cannot begin Kafka transaction: " + e, e);
        }
    }

    @Override
    public void commit() throws StreamingException {
        try {
            for (KafkaStreamingProducer p : producers) {
                p.inTransaction = false;
                p.producer.commitTransaction();
            }
        } catch (Exception e) {
            throw new StreamingException("Cannot commit Kafka transaction: " + e, e);
        }
    }

    @Override
    public void abort() throws StreamingException {
        try {
            for (KafkaStreamingProducer p : producers) {
                p.inTransaction = false;
                p.producer.abortTransaction();
            }
        } catch (Exception e) {
            throw new StreamingException("Cannot abort Kafka transaction: " + e, e);
        }
    }
}
