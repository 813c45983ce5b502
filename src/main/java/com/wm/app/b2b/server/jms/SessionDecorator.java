/*
 * Wraps a provider's JMS Session and forwards every Session method to it unchanged, so a subclass
 * can override only the calls it must alter and inherit the rest. Its only state is the wrapped
 * session, fixed at construction. Nothing here checks input or adds behaviour, so each call's
 * results, exceptions and threading rules are those of the provider's session.
 */
package com.wm.app.b2b.server.jms;

import java.io.Serializable;

import javax.jms.*;

/**
 * A JMS session that hands every call to the provider's session it wraps; subclasses change the
 * calls they need to.
 */
public class SessionDecorator implements Session {

	/**
	 * Final, so a decorator always forwards to the same session. Being protected, it also lets a
	 * subclass call the provider directly, bypassing its own overrides.
	 */
	protected final Session _session;

	/**
	 * A null session is accepted here and only fails, with a NullPointerException, at the first
	 * forwarded call.
	 */
	public SessionDecorator(Session session) {
		_session = session;
	}

	/** The provider's session. */
	public Session getSession() {
		// Calls made on the returned session skip any override a subclass adds to this decorator.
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

	public ObjectMessage createObjectMessage(Serializable object) throws JMSException {
		return _session.createObjectMessage(object);
	}

	public StreamMessage createStreamMessage() throws JMSException {
		return _session.createStreamMessage();
	}

	public TextMessage createTextMessage() throws JMSException {
		return _session.createTextMessage();
	}

	public TextMessage createTextMessage(String text) throws JMSException {
		return _session.createTextMessage(text);
	}

	public boolean getTransacted() throws JMSException {
		return _session.getTransacted();
	}

	public int getAcknowledgeMode() throws JMSException {
		return _session.getAcknowledgeMode();
	}

	/**
	 * Under the JMS API, commit and rollback apply only to a transacted session; on any other
	 * session the provider throws IllegalStateException.
	 */
	public void commit() throws JMSException {
		_session.commit();
	}

	public void rollback() throws JMSException {
		_session.rollback();
	}

	/**
	 * Closing the provider session also closes the producers and consumers created on it.
	 */
	public void close() throws JMSException {
		_session.close();
	}

	/**
	 * recover applies to a non-transacted session; it restarts delivery with the oldest message
	 * that was delivered but not yet acknowledged.
	 */
	public void recover() throws JMSException {
		_session.recover();
	}

	public MessageListener getMessageListener() throws JMSException {
		return _session.getMessageListener();
	}

	public void setMessageListener(MessageListener listener) throws JMSException {
		_session.setMessageListener(listener);
	}

	/**
	 * run belongs to the application-server facilities of the JMS API and declares no checked
	 * exception, so none is declared here either.
	 */
	public void run() {
		_session.run();
	}

	public MessageProducer createProducer(Destination destination) throws JMSException {
		return _session.createProducer(destination);
	}

	public MessageConsumer createConsumer(Destination destination) throws JMSException {
		return _session.createConsumer(destination);
	}

	public MessageConsumer createConsumer(Destination destination, String messageSelector) throws JMSException {
		return _session.createConsumer(destination, messageSelector);
	}

	public MessageConsumer createConsumer(Destination destination, String messageSelector, boolean noLocal) throws JMSException {
		return _session.createConsumer(destination, messageSelector, noLocal);
	}

	/**
	 * The shared and durable consumer methods from here on come from the JMS 2.0 Session
	 * interface; the wrapped session must implement them for these calls to work.
	 */
	public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName) throws JMSException {
		return _session.createSharedConsumer(topic, sharedSubscriptionName);
	}

	public MessageConsumer createSharedConsumer(Topic topic, String sharedSubscriptionName, String messageSelector) throws JMSException {
		return _session.createSharedConsumer(topic, sharedSubscriptionName, messageSelector);
	}

	public Queue createQueue(String queueName) throws JMSException {
		return _session.createQueue(queueName);
	}

	public Topic createTopic(String topicName) throws JMSException {
		return _session.createTopic(topicName);
	}

	/**
	 * A durable subscription outlives the session that made it and is removed only through
	 * unsubscribe with the same name.
	 */
	public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws JMSException {
		return _session.createDurableSubscriber(topic, name);
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
		return _session.createDurableSubscriber(topic, name, messageSelector, noLocal);
	}

	public MessageConsumer createDurableConsumer(Topic topic, String name) throws JMSException {
		return _session.createDurableConsumer(topic, name);
	}

	public MessageConsumer createDurableConsumer(Topic topic, String name, String messageSelector, boolean noLocal) throws JMSException {
		return _session.createDurableConsumer(topic, name, messageSelector, noLocal);
	}

	public MessageConsumer createSharedDurableConsumer(Topic topic, String name) throws JMSException {
		return _session.createSharedDurableConsumer(topic, name);
	}

	public MessageConsumer createSharedDurableConsumer(Topic topic, String name, String messageSelector) throws JMSException {
		return _session.createSharedDurableConsumer(topic, name, messageSelector);
	}

	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		return _session.createBrowser(queue);
	}

	public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
		return _session.createBrowser(queue, messageSelector);
	}

	/**
	 * Temporary destinations live only as long as the connection of the session that made them.
	 */
	public TemporaryQueue createTemporaryQueue() throws JMSException {
		return _session.createTemporaryQueue();
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		return _session.createTemporaryTopic();
	}

	/**
	 * The JMS API forbids removing a durable subscription while a consumer on it is active or a
	 * message received on it is uncommitted; the provider enforces this.
	 */
	public void unsubscribe(String name) throws JMSException {
		_session.unsubscribe(name);
	}

}
