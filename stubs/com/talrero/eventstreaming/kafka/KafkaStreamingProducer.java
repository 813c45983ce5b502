// Stand-in for the maker's Kafka event-streaming provider: a producer over a kafka-clients KafkaProducer.
package com.talrero.eventstreaming.kafka;

import com.talrero.eventstreaming.api.Producer;
import com.talrero.eventstreaming.api.StreamingEvent;
import com.talrero.eventstreaming.api.exceptions.StreamingException;
import com.talrero.is.eventstreaming.mock.StreamingEventImpl;

import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.clients.producer.ProducerRecord;

public class KafkaStreamingProducer implements Producer<byte[], byte[]> {

    final KafkaProducer<byte[], byte[]> producer;
    private final String topic;

    /** Set while a transaction of this producer is open: its sends are not waited for one by one. */
    volatile boolean inTransaction;

    KafkaStreamingProducer(KafkaProducer<byte[], byte[]> producer, String topic) {
        this.producer = producer;
        this.topic = topic;
    }

    @Override
    public void send(StreamingEvent<byte[], byte[]> event) throws StreamingException {
        try {
            var future = producer.send(new ProducerRecord<>(topic, null, event.getTimestamp(), event.getKey(), event.getValue()));
            if (!inTransaction) {
                future.get();
            }
        } catch (Exception e) {
            throw new StreamingException("Kafka send to " + topic + " failed: " + e, e);
        }
    }

    @Override
    public StreamingEvent<byte[], byte[]> createStreamingEvent(byte[] key, byte[] value) {
        return new StreamingEventImpl<>(key, value, null, System.currentTimeMillis());
    }

    @Override
    public StreamingEvent<byte[], byte[]> createStreamingEvent(byte[] key, byte[] value, Long timestamp) {
        return new StreamingEventImpl<>(key, value, null, timestamp == null ? System.currentTimeMillis() : timestamp);
    }

    @Override
    public void close() {
        producer.close();
    }
}
