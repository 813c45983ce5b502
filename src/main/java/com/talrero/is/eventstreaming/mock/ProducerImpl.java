/*
 * Routes events by key into one of the two queues of the MockTopicStorage that it shares with its
 * connection group. send expects a byte[] key. It first decodes the key as an integer and picks a
 * queue by ranges of ten; if that fails, it decodes the key as a string and picks by the first
 * letter. It then appends the whole event to the chosen queue. Events made by createStreamingEvent
 * get ids on partition 0 of this producer's topic, with offsets counted by a per-producer
 * AtomicLong.
 */
package com.talrero.is.eventstreaming.mock;

import com.talrero.eventstreaming.api.Producer;
import com.talrero.eventstreaming.api.StreamingEvent;
import com.talrero.eventstreaming.api.exceptions.StreamingException;
import com.wm.app.b2b.server.streamprocessing.serialization.IntegerCoder;
import com.wm.app.b2b.server.streamprocessing.serialization.StringCoder;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.atomic.AtomicLong;

public class ProducerImpl<K, V> implements Producer<K, V> {       

    private final ConnectionGroupImpl.MockTopicStorage _mock;
    private final String _topic;
    /**
     * Incremented before use, so the first event gets offset 1; the atomic increment gives
     * distinct offsets to concurrent callers.
     */
    AtomicLong _nextId = new AtomicLong();

    public ProducerImpl(ConnectionGroupImpl.MockTopicStorage mock, String topic) {
        this._mock = mock;
        this._topic = topic;
    }

    public long getIdentifier() {
        return 0;
    }

    @Override
    public void send(StreamingEvent<K, V> streamingEvent)
            throws StreamingException {
        // Simple routing based on the event key
        BlockingQueue queue;
        // A key that is not a byte[] throws ClassCastException here, outside both try blocks, so
        // it leaves send unwrapped.
        byte[] b = (byte[]) streamingEvent.getKey(); 
        
        IntegerCoder ic = new IntegerCoder();
        try {
            int i = ic.decode(b);
            
            // Bands of ten alternate between the two queues. Values 0–9, 20–29, 40–49, 60–69 and
            // 80–89, and all negatives, go to the first queue. Values 10–19, 30–39, 50–59 and
            // 70–79, and anything from 90 up, go to the second. For example, 35 goes to the second
            // queue and 42 to the first.
            if (i < 10) {
                queue = _mock.getQueue();
            } else if (i < 20) {
                queue = _mock.getQueue2();
            } else if (i < 30) {
                queue = _mock.getQueue();
            } else if (i < 40) {
                queue = _mock.getQueue2();
            } else if (i < 50) {
                queue = _mock.getQueue();
            } else if (i < 60) {
                queue = _mock.getQueue2();
            } else if (i < 70) {
                queue = _mock.getQueue();
            } else if (i < 80) {
                queue = _mock.getQueue2();
            } else if (i < 90) {
                queue = _mock.getQueue();
            } else {
                queue = _mock.getQueue2();
            }
        } catch (Exception e) {
            // Any exception from integer decoding falls through to string decoding.
            StringCoder sc = new StringCoder();
            try {
                String s = sc.decode(b);
                // Only a leading A or B in either case selects the first queue, so "apple" and
                // "Beta" go there. "cat" and the empty string go to the second queue.
                if (s.startsWith("A") || s.startsWith("a") || s.startsWith("B") || s.startsWith("b")) {
                    queue = _mock.getQueue();
                }else {
                    queue = _mock.getQueue2();
                }
            } catch (Exception e2) {
                // Only the second exception's text goes into the message, and it is not attached
                // as a cause.
                throw new StreamingException("error getting queue" + e2);
            }
        }

        // Add to end of queue
        try {
            // An interrupt while waiting becomes a StreamingException carrying the exception's
            // text.
            queue.put(streamingEvent);
        } catch (InterruptedException e) {
            throw new StreamingException(e.toString());
        }
    }

    @Override
    public StreamingEvent<K, V> createStreamingEvent(K key, V value) {
        // Stamped with the current wall-clock time in milliseconds.
        return new StreamingEventImpl<K, V>(key, value, new EventIdImpl(_topic,0,_nextId.incrementAndGet()), System.currentTimeMillis());
    }

    @Override
    public StreamingEvent<K, V> createStreamingEvent(K key, V value,
            Long timestamp) {
        // The Long timestamp is unboxed for the constructor's long parameter, so a null timestamp
        // throws NullPointerException.
        return new StreamingEventImpl<K, V>(key, value, new EventIdImpl(_topic,0,_nextId.incrementAndGet()), timestamp);
    }

    @Override
    public void close() throws IOException {
        // Nothing to do
    } 
}
