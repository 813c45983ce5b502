/*
 * Holds the session on which a reply to a sent request will later be received.
 */
package com.wm.app.b2b.server.jms.producer;

import javax.jms.Session;

/**
 * A request sent with a reply expected later in the same invoke: the session on which the reply
 * is awaited, closed when the service ends.
 */
public class ReplyContext {

	private final Session _session;

	public ReplyContext(Session session) {
		_session = session;
	}

	public Session getSession() {
		return _session;
	}
}
