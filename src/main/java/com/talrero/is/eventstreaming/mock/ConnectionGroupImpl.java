/*
 * Hands out consumers that read a log file and producers that write into a two-queue in-memory
 * store shared by the whole group. createConsumer stores the "streaming.topic" configuration value
 * in a field and passes it to ConsumerImpl as the file path, to be read in batches of 100 lines
 * from the start. Every producer from one group gets the same MockTopicStorage instance, so their
 * events land in the same two queues. Validation and close do nothing, and createTransaction
 * returns null.
 */
package com.talrero.is.eventstreaming.mock;

import com.talrero.eventstreaming.api.ConnectionGroup;
import com.talrero.eventstreaming.api.Consumer;
import com.talrero.eventstreaming.api.Producer;
import com.talrero.eventstreaming.api.StreamingEvent;
import com.talrero.eventstreaming.api.Transaction;
import com.talrero.eventstreaming.api.exceptions.StreamingException;
import com.talrero.eventstreaming.api.exceptions.TooManyConsumersException;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;

public class ConnectionGroupImpl implements ConnectionGroup {

    MockTopicStorage _mock = new MockTopicStorage();

    /**
     * Kept across calls, so a consumer configuration without the key reuses the topic from the
     * last call that had it, or null if no call had it.
     */
    String _topic = null;

    public MockTopicStorage getQueue() {
        return _mock;
    }

    @Override
    public void validate() throws StreamingException {
    }

    @Override
    public void close() throws IOException, StreamingException {
    }

    @Override
    public <K, V> Consumer<K, V> createConsumer(Map<String, Object> configuration)
            throws StreamingException, TooManyConsumersException {
        if (configuration.containsKey("streaming.topic")) {
            _topic = (String) configuration.get("streaming.topic");
        }
        // 100 is the request size and 0 the starting line number, so no lines are skipped.
        return new ConsumerImpl(_topic, 100, 0);
    }

    @Override
    public <K, V> Producer<K, V> createProducer(Map<String, Object> configuration)
            throws StreamingException {
        // A missing key gives a null topic here and leaves _topic untouched.
        String topic  = (String) configuration.get("streaming.topic");
        return new ProducerImpl(_mock, topic);
    }

    @Override
    public Transaction createTransaction(Map<String, Object> configuration)
            throws StreamingException {
        return null;
    }

    /**
     * Both queues use the no-argument LinkedBlockingQueue constructor, so put never waits for
     * space; ProducerImpl picks one of them for each event.
     */
    public static class MockTopicStorage {

        private final LinkedBlockingQueue<StreamingEvent<byte[], byte[]>> _queue    = new LinkedBlockingQueue();

        private final LinkedBlockingQueue<StreamingEvent<byte[], byte[]>> _queue2    = new LinkedBlockingQueue();
        
        public LinkedBlockingQueue<StreamingEvent<byte[], byte[]>> getQueue() {
            return _queue;
        }

        public LinkedBlockingQueue<StreamingEvent<byte[], byte[]>> getQueue2() {
            return _queue2;
        }

    }
}
