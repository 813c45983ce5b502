/*
 * Lends one trigger consumer to one task at a time through a single-permit semaphore. A task takes
 * it with poolTake and must call poolReturn when done, since only then can it be taken again.
 * Returning it with release closes the consumer and marks it released; the permit is still given
 * back, so a waiting take succeeds and should check isReleased.
 */
package com.wm.app.b2b.server.jms.consumer;

import java.util.concurrent.Semaphore;

/**
 * A trigger's consumer while one task has it: the task gives it back when done, and only then does
 * the trigger receive on it again (a JMS session serves one thread at a time).
 */
class PooledConsumerContext {

	private final int _id;
	private final ConsumerContext _consumerContext;
	private final Semaphore _available = new Semaphore(1);
	/**
	 * Volatile so a thread that takes the permit after a releasing return sees the flag without
	 * further locking.
	 */
	private volatile boolean _released;

	PooledConsumerContext(int id, ConsumerContext consumerContext) {
		_id = id;
		_consumerContext = consumerContext;
	}

	int getID() {
		return _id;
	}

	ConsumerContext getConsumerContext() {
		return _consumerContext;
	}

	/** Takes the consumer for a task; false if it is not given back within the time. */
	boolean poolTake(long timeout) throws InterruptedException {
		// Waits at most timeout milliseconds. A timeout of 0 tries once without waiting, and an
		// interrupt while waiting throws InterruptedException.
		return _available.tryAcquire(timeout, java.util.concurrent.TimeUnit.MILLISECONDS);
	}

	/**
	 * Gives the consumer back. With release it is closed instead (it can't be used again); pending
	 * says the provider still pushes messages to it.
	 */
	void poolReturn(boolean release, boolean pending) {
		if (release) {
			_released = true;
			// Closed before the permit is released, so the next taker never gets a consumer that
			// is still being closed.
			_consumerContext.close();
		}
		_available.release();
	}

	boolean isReleased() {
		return _released;
	}
}
