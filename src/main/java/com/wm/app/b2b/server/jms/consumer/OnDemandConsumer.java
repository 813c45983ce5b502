/*
 * Holds the session and consumer a service opened for its own receives, and closes them as a pair.
 * close shuts the consumer first and then the session. A failure on one is ignored, so the other
 * is still closed.
 */
package com.wm.app.b2b.server.jms.consumer;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * A consumer a service opens to receive messages itself (not through a trigger); closed, with its
 * session, when the service ends.
 */
public class OnDemandConsumer {

	private final Session _session;
	private final MessageConsumer _consumer;

	public OnDemandConsumer(Session session, MessageConsumer consumer) {
		_session = session;
		_consumer = consumer;
	}

	public MessageConsumer getMessageConsumer() {
		return _consumer;
	}

	public void close() {
		try {
			_consumer.close();
		} catch (JMSException e) {
			// the session close below ends the consumer too
		}
		try {
			_session.close();
		} catch (JMSException e) {
			// nothing more to release
		}
	}
}
