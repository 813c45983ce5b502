/*
 * Keeps, by correlation id, the sessions an invoke still waits for replies on. Entries are added
 * when a request is sent and taken out with remove when the reply is handled.
 */
package com.wm.app.b2b.server.jms.producer;

import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The replies an invoke still waits for, by correlation id.
 */
public class WaitForReplyContextMap {

	/**
	 * A ConcurrentHashMap takes no null ids or contexts, and a second put with the same id
	 * replaces the earlier context.
	 */
	private final Map<String, ReplyContext> _contexts = new ConcurrentHashMap<String, ReplyContext>();

	public void put(String correlationID, ReplyContext context) {
		_contexts.put(correlationID, context);
	}

	public ReplyContext remove(String correlationID) {
		return _contexts.remove(correlationID);
	}

	public Iterator<Map.Entry<String, ReplyContext>> iterator() {
		// ConcurrentHashMap iterators are weakly consistent: they do not throw on concurrent
		// changes and may or may not show them.
		return _contexts.entrySet().iterator();
	}
}
