/*
 * Keeps, per alias name and in enlistment order, the transacted session an invoke has enlisted,
 * with every access synchronized.
 */
package com.wm.app.b2b.server.jms;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The transacted sessions an invoke has enlisted, by alias name, in the order they were enlisted.
 */
public class TransactedSessionMap {

	private final Map<String, TransactedSession> _sessions = new LinkedHashMap<String, TransactedSession>();

	public synchronized TransactedSession get(String aliasName) {
		return _sessions.get(aliasName);
	}

	public synchronized void put(String aliasName, TransactedSession session) {
		// A second put for an alias replaces its session but keeps the alias in its first
		// position.
		_sessions.put(aliasName, session);
	}

	public synchronized Iterator<Map.Entry<String, TransactedSession>> iterator() {
		// Iterates over a snapshot copy, so puts made during the iteration do not disturb it, and
		// removal through the iterator leaves the map unchanged.
		return new LinkedHashMap<String, TransactedSession>(_sessions).entrySet().iterator();
	}
}
