/*
 * Counts the trigger tasks handed to server threads. runTarget raises the count before dispatch
 * and onComplete lowers it, so the count is the number of tasks started and not yet reported done.
 * Every runTarget that does not throw must be matched by exactly one onComplete.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.ThreadManager;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * The pool of threads JMS triggers consume on: tasks run on server threads and the pool counts
 * those still running. The thread manager looks for it on the stack to tell trigger threads apart.
 */
public class ControlledConsumerThreadPool {

	private static final ControlledConsumerThreadPool _instance = new ControlledConsumerThreadPool();

	private final AtomicInteger _running = new AtomicInteger();

	public static ControlledConsumerThreadPool getInstance() {
		return _instance;
	}

	/** Runs a trigger's task on a server thread. */
	public void runTarget(Runnable task) {
		// The count is raised before dispatch so that a task which finishes and calls onComplete
		// at once cannot drive it below zero. A dispatch that throws undoes the increment, since
		// that task will never report back.
		_running.incrementAndGet();
		try {
			ThreadManager.runTarget(task);
		} catch (RuntimeException e) {
			_running.decrementAndGet();
			throw e;
		}
	}

	/** A task is done with its thread. */
	public void onComplete() {
		_running.decrementAndGet();
	}

	public int getRunningCount() {
		return _running.get();
	}
}
