// Stand-in for the messaging realm's JMS consumer (com.pcbsys.nirvana.nJMS): wraps a provider's consumer and serves its delivered messages from a local cache.
package com.pcbsys.nirvana.nJMS;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.MessageListener;

public class MessageConsumerImpl implements MessageConsumer {

    private final MessageConsumer consumer;
    private final Deque<Message> cache = new ArrayDeque<Message>();

    public MessageConsumerImpl(MessageConsumer consumer) {
        this.consumer = consumer;
    }

    /** Whether messages already delivered to this client wait in the cache. */
    public synchronized boolean hasMessagesCached() throws JMSException {
        Message m = consumer.receiveNoWait();
        if (m != null) {
            cache.add(m);
        }
        return !cache.isEmpty();
    }

    /** Moves every delivered message into the list; returns the push requests still open (none). */
    public synchronized int receiveCacheReturnOutstandingRequests(List<Message> messages) throws JMSException {
        messages.addAll(cache);
        cache.clear();
        for (Message m = consumer.receiveNoWait(); m != null; m = consumer.receiveNoWait()) {
            messages.add(m);
        }
        return 0;
    }

    public synchronized Message receive() throws JMSException {
        return cache.isEmpty() ? consumer.receive() : cache.poll();
    }

    public synchronized Message receive(long timeout) throws JMSException {
        return cache.isEmpty() ? consumer.receive(timeout) : cache.poll();
    }

    public synchronized Message receiveNoWait() throws JMSException {
        return cache.isEmpty() ? consumer.receiveNoWait() : cache.poll();
    }

    public String getMessageSelector() throws JMSException {
        return consumer.getMessageSelector();
    }

    public MessageListener getMessageListener() throws JMSException {
        return consumer.getMessageListener();
    }

    public void setMessageListener(MessageListener listener) throws JMSException {
        consumer.setMessageListener(listener);
    }

    public void close() throws JMSException {
        consumer.close();
    }
}
