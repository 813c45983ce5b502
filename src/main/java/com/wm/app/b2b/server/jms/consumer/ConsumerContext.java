/*
 * Pairs one JMS session with the message consumers created on it, one per trigger destination at
 * the same index, and closes them together by closing the session.
 */
package com.wm.app.b2b.server.jms.consumer;

import javax.jms.JMSException;
import javax.jms.MessageConsumer;
import javax.jms.Session;

/**
 * The session of a trigger's consumer and its message consumers, one per destination of the
 * trigger, in the trigger's order.
 */
class ConsumerContext {

	private final Session _session;
	private final MessageConsumer[] _consumers;

	ConsumerContext(Session session, MessageConsumer[] consumers) {
		_session = session;
		_consumers = consumers;
	}

	Session getSession() {
		return _session;
	}

	MessageConsumer getMessageConsumer(int destinationIndex) {
		// An index outside 0 to getDestinationCount() - 1 throws ArrayIndexOutOfBoundsException.
		return _consumers[destinationIndex];
	}

	int getDestinationCount() {
		return _consumers.length;
	}

	void close() {
		try {
			_session.close();
		} catch (JMSException e) {
			// closing the session closes its consumers; nothing more to release
		}
	}
}
