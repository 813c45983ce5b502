// Stand-in for the maker's Kafka event-streaming provider: a connection to a Kafka cluster through kafka-clients.
package com.talrero.eventstreaming.kafka;

import com.talrero.eventstreaming.api.ConnectionGroup;
import com.talrero.eventstreaming.api.Consumer;
import com.talrero.eventstreaming.api.PartitionAssignmentHandler;
import com.talrero.eventstreaming.api.Producer;
import com.talrero.eventstreaming.api.Transaction;
import com.talrero.eventstreaming.api.exceptions.StreamingException;
import com.talrero.eventstreaming.api.exceptions.TooManyConsumersException;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

import org.apache.kafka.clients.admin.Admin;
import org.apache.kafka.clients.consumer.KafkaConsumer;
import org.apache.kafka.clients.producer.KafkaProducer;
import org.apache.kafka.common.serialization.ByteArrayDeserializer;
import org.apache.kafka.common.serialization.ByteArraySerializer;

public class KafkaConnectionGroup implements ConnectionGroup {

    static final String TOPIC = "streaming.topic";
    static final String HANDLER = "streaming.consumer.partition.assignment.handler";
    static final String COMMIT_MODE = "streaming.consumer.commit.mode";

    static final String VALIDATE_TIMEOUT = "streaming.connection.group.validate.timeout.ms";

    private final Map<String, Object> connectionConfig;

    private final AtomicLong nextConsumerId = new AtomicLong();

    /** Open consumers by group and topic, to refuse more consumers than the topic has partitions. */
    private final Map<String, AtomicInteger> consumerCounts = new ConcurrentHashMap<>();

    KafkaConnectionGroup(Map<String, Object> configuration) {
        this.connectionConfig = new HashMap<>(configuration);
    }

    /** The Kafka client properties: the connection's, then the given ones, without the streaming.* keys. */
    Map<String, Object> clientConfig(Map<String, Object> configuration) {
        Map<String, Object> props = new HashMap<>();
        connectionConfig.forEach((k, v) -> { if (v != null && !k.startsWith("streaming.")) props.put(k, v); });
        configuration.forEach((k, v) -> { if (v != null && !k.startsWith("streaming.")) props.put(k, v); });
        return props;
    }

    @Override
    public void validate() throws StreamingException {
        int timeout = Integer.parseInt(String.valueOf(connectionConfig.getOrDefault(VALIDATE_TIMEOUT, 10000)));
        Map<String, Object> props = clientConfig(Map.of());
        props.putIfAbsent("request.timeout.ms", timeout);
        props.putIfAbsent("default.api.timeout.ms", timeout);
        try (Admin admin = Admin.create(props)) {
            admin.describeCluster().clusterId().get(timeout, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
            throw new StreamingException("Cannot connect to Kafka at " + connectionConfig.get("bootstrap.servers") + ": " + e, e);
        }
    }

    @Override
    public void close() {
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Consumer<K, V> createConsumer(Map<String, Object> configuration) throws StreamingException, TooManyConsumersException {
        String topic = (String) configuration.get(TOPIC);
        if (topic == null) {
            throw new StreamingException("Missing " + TOPIC);
        }
        Map<String, Object> props = clientConfig(configuration);
        props.put("key.deserializer", ByteArrayDeserializer.class.getName());
        props.put("value.deserializer", ByteArrayDeserializer.class.getName());
        Object handler = configuration.get(HANDLER);
        String countKey = props.get("group.id") + "/" + topic;
        AtomicInteger count = consumerCounts.computeIfAbsent(countKey, k -> new AtomicInteger());
        KafkaConsumer<byte[], byte[]> consumer;
        try {
            consumer = new KafkaConsumer<>(props);
        } catch (Exception e) {
            throw new StreamingException("Cannot create Kafka consumer: " + e, e);
        }
        synchronized (count) {
            int partitions;
            try {
                partitions = consumer.partitionsFor(topic).size();
            } catch (Exception e) {
                consumer.close();
                throw new StreamingException("Cannot read the partitions of topic " + topic + ": " + e, e);
            }
            if (count.get() >= partitions) {
                consumer.close();
                throw new TooManyConsumersException("Topic " + topic + " has " + partitions + " partition(s), all taken by the group's consumers");
            }
            count.incrementAndGet();
        }
        boolean autoCommit = Boolean.parseBoolean(String.valueOf(props.getOrDefault("enable.auto.commit", "true")));
        return (Consumer<K, V>) new KafkaStreamingConsumer(nextConsumerId.incrementAndGet(), consumer, topic,
                handler instanceof PartitionAssignmentHandler ? (PartitionAssignmentHandler) handler : null,
                autoCommit, String.valueOf(configuration.get(COMMIT_MODE)), count);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <K, V> Producer<K, V> createProducer(Map<String, Object> configuration) throws StreamingException {
        String topic = (String) configuration.get(TOPIC);
        Map<String, Object> props = clientConfig(configuration);
        props.put("key.serializer", ByteArraySerializer.class.getName());
        props.put("value.serializer", ByteArraySerializer.class.getName());
        try {
            KafkaProducer<byte[], byte[]> producer = new KafkaProducer<>(props);
            if (props.containsKey("transactional.id")) {
                producer.initTransactions();
            }
            return (Producer<K, V>) new KafkaStreamingProducer(producer, topic);
        } catch (Exception e) {
            throw new StreamingException("Cannot create Kafka producer: " + e, e);
        }
    }

    @Override
    public Transaction createTransaction(Map<String, Object> configuration) {
        return new KafkaTransaction();
    }
}
