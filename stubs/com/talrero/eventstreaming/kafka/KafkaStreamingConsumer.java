// Stand-in for the maker's Kafka event-streaming provider: a consumer over a kafka-clients KafkaConsumer.
package com.talrero.eventstreaming.kafka;

import com.talrero.eventstreaming.api.Consumer;
import com.talrero.eventstreaming.api.EventId;
import com.talrero.eventstreaming.api.PartitionAssignmentHandler;
import com.talrero.eventstreaming.api.StreamingEvent;
import com.talrero.eventstreaming.api.StreamingEvents;
import com.talrero.eventstreaming.api.TopicPartition;
import com.talrero.eventstreaming.api.exceptions.StreamingException;
import com.talrero.eventstreaming.api.exceptions.WakeupException;
import com.talrero.is.eventstreaming.mock.EventIdImpl;
import com.talrero.is.eventstreaming.mock.StreamingEventImpl;
import com.talrero.is.eventstreaming.mock.TopicPartitionImpl;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

import org.apache.kafka.clients.consumer.ConsumerRebalanceListener;
import org.apache.kafka.clients.consumer.ConsumerRecord;
import org.apache.kafka.clients.consumer.ConsumerRecords;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.consumer.OffsetAndMetadata;

public class KafkaStreamingConsumer implements Consumer<byte[], byte[]> {

    private final long id;
    private final KafkaConsumer<byte[], byte[]> consumer;
    private final boolean autoCommit;
    private final boolean asyncCommit;
    private final AtomicInteger groupCount;

    KafkaStreamingConsumer(long id, KafkaConsumer<byte[], byte[]> consumer, String topic, PartitionAssignmentHandler handler,
            boolean autoCommit, String commitMode, AtomicInteger groupCount) {
        this.id = id;
        this.consumer = consumer;
        this.autoCommit = autoCommit;
        this.asyncCommit = "async".equalsIgnoreCase(commitMode);
        this.groupCount = groupCount;
        consumer.subscribe(List.of(topic), new ConsumerRebalanceListener() {
            public void onPartitionsRevoked(Collection<org.apache.kafka.common.TopicPartition> partitions) {
                if (handler != null) handler.onRevoked(convert(partitions), KafkaStreamingConsumer.this);
            }

            public void onPartitionsAssigned(Collection<org.apache.kafka.common.TopicPartition> partitions) {
                if (handler != null) handler.onAssigned(convert(partitions), KafkaStreamingConsumer.this);
            }

            public void onPartitionsLost(Collection<org.apache.kafka.common.TopicPartition> partitions) {
                if (handler != null) handler.onLost(convert(partitions), KafkaStreamingConsumer.this);
            }
        });
    }

    private static Collection<TopicPartition> convert(Collection<org.apache.kafka.common.TopicPartition> partitions) {
        return partitions.stream().map(p -> new TopicPartitionImpl(p.topic(), p.partition())).collect(Collectors.toList());
    }

    @Override
    public long getIdentifier() {
        return id;
    }

    @Override
    public StreamingEvents<byte[], byte[]> receive(Duration duration) throws StreamingException {
        ConsumerRecords<byte[], byte[]> records;
        try {
            records = consumer.poll(duration);
        } catch (org.apache.kafka.common.errors.WakeupException e) {
            throw new WakeupException(e);
        } catch (Exception e) {
            throw new StreamingException("Kafka poll failed: " + e, e);
        }
        Map<TopicPartition, List<StreamingEvent<byte[], byte[]>>> byPartition = new LinkedHashMap<>();
        for (ConsumerRecord<byte[], byte[]> r : records) {
            byPartition.computeIfAbsent(new TopicPartitionImpl(r.topic(), r.partition()), k -> new ArrayList<>())
                    .add(new StreamingEventImpl<>(r.key(), r.value(), new EventIdImpl(r.topic(), r.partition(), r.offset()), r.timestamp()));
        }
        return new Events(byPartition, records.count());
    }

    @Override
    public void wakeup() {
        consumer.wakeup();
    }

    @Override
    public void acknowledge(EventId eventId) throws StreamingException {
        if (autoCommit || !(eventId instanceof EventIdImpl e)) {
            return;
        }
        Map<org.apache.kafka.common.TopicPartition, OffsetAndMetadata> offsets =
                Map.of(new org.apache.kafka.common.TopicPartition(e.getTopic(), e.getPartition()), new OffsetAndMetadata(e.getOffset() + 1));
        try {
            if (asyncCommit) {
                consumer.commitAsync(offsets, null);
            } else {
                consumer.commitSync(offsets);
            }
        } catch (Exception ex) {
            throw new StreamingException("Kafka commit failed: " + ex, ex);
        }
    }

    @Override
    public void close() {
        try {
            consumer.close();
        } finally {
            groupCount.decrementAndGet();
        }
    }

    /** The events of one poll. */
    private static final class Events implements StreamingEvents<byte[], byte[]> {

        private final Map<TopicPartition, List<StreamingEvent<byte[], byte[]>>> byPartition;
        private final int count;

        Events(Map<TopicPartition, List<StreamingEvent<byte[], byte[]>>> byPartition, int count) {
            this.byPartition = byPartition;
            this.count = count;
        }

        public boolean isEmpty() {
            return count == 0;
        }

        public int count() {
            return count;
        }

        public Set<TopicPartition> partitions() {
            return byPartition.keySet();
        }

        public List<StreamingEvent<byte[], byte[]>> events(TopicPartition partition) {
            return byPartition.get(partition);
        }

        public Iterator<StreamingEvent<byte[], byte[]>> iterator() {
            return byPartition.values().stream().flatMap(List::stream).iterator();
        }
    }
}
