package com.wm.app.b2b.server.jms;

import java.io.Serializable;

import javax.jms.*;

/**
 * A JMS session that hands every call to the provider's session it wraps; subclasses change the
 * calls they need to.
 */
public class SessionDecorator implements Session {

	protected final Session _session;

	public SessionDecorator(Session session) {
		_session = session;
	}

	/** The provider's session. */
	public Session getSession() {
		return _session;
	}

	public BytesMessage createBytesMessage() throws JMSException {
		return _session.createBytesMessage();
	}

	public MapMessage createMapMessage() throws JMSException {
		return _session.createMapMessage();
	}

	public Message createMessage() throws JMSException {
		return _session.createMessage();
	}

	public ObjectMessage createObjectMessage() throws JMSException {
		return _session.createObjectMessage();
	}

	public ObjectMessage createObjectMessage(Serializable a0) throws JMSException {
		return _session.createObjectMessage(a0);
	}

	public StreamMessage createStreamMessage() throws JMSException {
		return _session.createStreamMessage();
	}

	public TextMessage createTextMessage() throws JMSException {
		return _session.createTextMessage();
	}

	public TextMessage createTextMessage(String a0) throws JMSException {
		return _session.createTextMessage(a0);
	}

	public boolean getTransacted() throws JMSException {
		return _session.getTransacted();
	}

	public int getAcknowledgeMode() throws JMSException {
		return _session.getAcknowledgeMode();
	}

	public void commit() throws JMSException {
		_session.commit();
	}

	public void rollback() throws JMSException {
		_session.rollback();
	}

	public void close() throws JMSException {
		_session.close();
	}

	public void recover() throws JMSException {
		_session.recover();
	}

	public MessageListener getMessageListener() throws JMSException {
		return _session.getMessageListener();
	}

	public void setMessageListener(MessageListener a0) throws JMSException {
		_session.setMessageListener(a0);
	}

	public void run() {
		_session.run();
	}

	public MessageProducer createProducer(Destination a0) throws JMSException {
		return _session.createProducer(a0);
	}

	public MessageConsumer createConsumer(Destination a0) throws JMSException {
		return _session.createConsumer(a0);
	}

	public MessageConsumer createConsumer(Destination a0, String a1) throws JMSException {
		return _session.createConsumer(a0, a1);
	}

	public MessageConsumer createConsumer(Destination a0, String a1, boolean a2) throws JMSException {
		return _session.createConsumer(a0, a1, a2);
	}

	public MessageConsumer createSharedConsumer(Topic a0, String a1) throws JMSException {
		return _session.createSharedConsumer(a0, a1);
	}

	public MessageConsumer createSharedConsumer(Topic a0, String a1, String a2) throws JMSException {
		return _session.createSharedConsumer(a0, a1, a2);
	}

	public Queue createQueue(String a0) throws JMSException {
		return _session.createQueue(a0);
	}

	public Topic createTopic(String a0) throws JMSException {
		return _session.createTopic(a0);
	}

	public TopicSubscriber createDurableSubscriber(Topic a0, String a1) throws JMSException {
		return _session.createDurableSubscriber(a0, a1);
	}

	public TopicSubscriber createDurableSubscriber(Topic a0, String a1, String a2, boolean a3) throws JMSException {
		return _session.createDurableSubscriber(a0, a1, a2, a3);
	}

	public MessageConsumer createDurableConsumer(Topic a0, String a1) throws JMSException {
		return _session.createDurableConsumer(a0, a1);
	}

	public MessageConsumer createDurableConsumer(Topic a0, String a1, String a2, boolean a3) throws JMSException {
		return _session.createDurableConsumer(a0, a1, a2, a3);
	}

	public MessageConsumer createSharedDurableConsumer(Topic a0, String a1) throws JMSException {
		return _session.createSharedDurableConsumer(a0, a1);
	}

	public MessageConsumer createSharedDurableConsumer(Topic a0, String a1, String a2) throws JMSException {
		return _session.createSharedDurableConsumer(a0, a1, a2);
	}

	public QueueBrowser createBrowser(Queue a0) throws JMSException {
		return _session.createBrowser(a0);
	}

	public QueueBrowser createBrowser(Queue a0, String a1) throws JMSException {
		return _session.createBrowser(a0, a1);
	}

	public TemporaryQueue createTemporaryQueue() throws JMSException {
		return _session.createTemporaryQueue();
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		return _session.createTemporaryTopic();
	}

	public void unsubscribe(String a0) throws JMSException {
		_session.unsubscribe(a0);
	}

}
