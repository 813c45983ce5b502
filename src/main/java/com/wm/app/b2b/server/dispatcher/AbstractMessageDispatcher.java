/*
 * Runs the dispatch loop for one listener. Its constructor copies the listener's trigger, queue,
 * channel pairs, alias, pool and trace setting, so it must be made after the listener is set up.
 * consumeAndProcessMessages then starts run on a daemon thread. That thread checks the listener's
 * state and the trigger's flags, then calls the subclass's processNextMessage.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMChannelFilterPair;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.util.JournalLogger;

import java.util.List;
import java.util.concurrent.BlockingQueue;

/**
 * Takes the messages a listener queued, one at a time, and hands each to a service thread, on a
 * thread of its own while the listener runs.
 */
public abstract class AbstractMessageDispatcher<T> implements Runnable {

	protected final String _id;
	protected final AbstractListener<T> _listener;
	protected final Trigger _trigger;
	protected final BlockingQueue<T> _queue;
	protected final List<UMChannelFilterPair> channelFilterPairs;
	protected final ConnectionAlias _alias;
	protected final ControlledTriggerSvcThreadPool _threadPool;
	/** The trigger's thread controller: whether and when a task may take a thread, within the trigger's threads. */
	protected final ControlledTriggerSvcThreadPool _toc;
	protected final boolean _debugTrace;
	protected final boolean _isSerial;

	protected AbstractMessageDispatcher(String id, AbstractListener<T> listener) {
		_id = id;
		_listener = listener;
		_trigger = listener.trigger();
		_queue = listener.getMessageQueue();
		channelFilterPairs = listener.getChannelFilterPairs();
		_alias = listener.connectionAlias();
		// A listener without its own pool uses the shared instance.
		_threadPool = listener.getThreadPool() != null ? listener.getThreadPool() : ControlledTriggerSvcThreadPool.getInstance();
		// The pool is wrapped in a controller limited to the trigger's maximum number of
		// concurrent threads.
		_toc = ControlledTriggerSvcThreadPool.forTrigger(_trigger.getMaxConcurrentThreads(), _threadPool);
		_debugTrace = listener.debugTrace();
		// Serial when the trigger does not allow concurrent processing.
		_isSerial = !_trigger.allowsConcurrent();
	}

	/** Dispatches the next queued message; false when there was none to dispatch. */
	protected abstract boolean processNextMessage();

	/** Starts dispatching on a thread of its own. */
	public void consumeAndProcessMessages() {
		// Each call starts a new thread, so calling it twice runs two loops on the same queue. The
		// daemon flag keeps these threads from holding the JVM open at shutdown.
		Thread t = new Thread(this, "Trigger Dispatcher " + _trigger.getName() + " " + _id);
		t.setDaemon(true);
		t.start();
	}

	public void run() {
		// The loop ends once the listener is STOPPED or STOPPING. While it is STARTING, RUNNING or
		// suspended, the loop keeps going.
		while (!_listener.isStoppedOrStopping()) {
			try {
				// While the trigger's execution is disabled the messages stay queued.
				if (_listener.isProcessingSuspended() || !_trigger.getExecuteEnabled() || !processNextMessage()) {
					Thread.sleep(50);
				}
			} catch (InterruptedException e) {
				// An interrupt during the pause ends the loop for good.
				return;
			} catch (Throwable t) {
				// Any other error, including one from processNextMessage, is logged, and the loop
				// carries on with the next message.
				JournalLogger.logError(998, 153, "trigger " + _trigger.getName() + " dispatcher: " + t);
			}
		}
	}
}
