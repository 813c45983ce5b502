/*
 * Wraps a producer session with the queue it came from, so the holder can hand it back to that
 * same queue. The holder can also close it and leave it out: poolRelease(false) puts it back, and
 * poolRelease(true) closes it and leaves it out of the queue.
 */
package com.wm.app.b2b.server.jms.producer;

import java.util.Queue;

import javax.jms.JMSException;
import javax.jms.Session;

/**
 * A producer session taken from an alias's pool of sessions: given back to the pool when its work
 * is done, or closed and dropped when it can no longer be trusted.
 */
public class PooledSessionContext {

	private final Session _session;
	private final Queue<PooledSessionContext> _pool;

	public PooledSessionContext(Session session, Queue<PooledSessionContext> pool) {
		_session = session;
		_pool = pool;
	}

	public Session getSession() {
		return _session;
	}

	/** Gives the session back to its pool for the next producer. */
	public void poolReturn() {
		// Queue.offer adds this context back; nothing here stops a context from being offered
		// twice.
		_pool.offer(this);
	}

	/** Closes the session and leaves it out of the pool when release is true; else returns it. */
	public void poolRelease(boolean release) {
		if (!release) {
			poolReturn();
			return;
		}
		try {
			// A failed close is ignored and the session is still left out of the pool.
			_session.close();
		} catch (JMSException e) {
			// the session is dropped either way
		}
	}
}
