/*
 * Holds the lifecycle and flow control shared by messaging trigger listeners. start moves the
 * state from STOPPED through STARTING to RUNNING, calling init, the subclass's createListener and
 * initMessageDispatcher in that order. stop sets STOPPING, lets the subclass stop, waits on the
 * stop latch, then clears the queue. The dispatcher shares the bounded queue and reads the
 * volatile state flags. pauseProcessing and checkForThrottling raise and clear a throttle flag
 * around the trigger's capacity and refill level.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.Trigger;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMChannelFilterPair;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.TriggerStatTracker;
import com.wm.app.b2b.server.Server;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.sync.LatchedSemaphore;

import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * The consumer of one messaging trigger: the provider pushes the messages of the trigger's
 * subscriptions into a queue of the trigger's capacity, and the trigger's message dispatcher
 * takes them from there to the service threads. Subclasses connect to their provider.
 */
public abstract class AbstractListener<T> {

	/** The run state of a listener. */
	public enum STATE { STOPPED, STARTING, RUNNING, PREPARING_TO_STOP, STOPPING, RECONNECTING }

	/**
	 * The trigger supplies this listener's name, capacity, refill level and subscriptions.
	 */
	protected final Trigger _trigger;
	/**
	 * Null when built with the channel-pair constructor, in which case the dispatcher falls back
	 * to the shared pool.
	 */
	protected ControlledTriggerSvcThreadPool _threadPool;
	protected List<UMChannelFilterPair> _channelFilterPairs;
	/**
	 * Read once when the listener is built, so a later change of the setting applies only to
	 * listeners made after it.
	 */
	protected final boolean _debugTrace = Config.getBooleanProperty(false, "watt.server.messaging.debugTrace");
	protected final int _queueCapacity;
	protected final int _throttledQueueCapacity;
	/**
	 * These volatile flags are read by the dispatcher thread without locking.
	 */
	protected volatile boolean _isThrottled;
	protected final BlockingQueue<T> _messageQueue;
	protected volatile boolean _messageListenerRunning;
	/**
	 * stop waits on this latch, and start resets it just before the state becomes RUNNING.
	 */
	protected final LatchedSemaphore _stopLatch = new LatchedSemaphore(true);
	protected final TriggerStatTracker _stats = new TriggerStatTracker();
	protected volatile STATE _state = STATE.STOPPED;
	/**
	 * Suspending retrieval pauses the provider. Suspending processing only idles the dispatcher,
	 * so messages keep arriving up to the queue's capacity.
	 */
	private volatile boolean _retrievalSuspended;
	private volatile boolean _processingSuspended;

	protected AbstractListener(Trigger trigger, ControlledTriggerSvcThreadPool threadPool) {
		// Delegates the queue setup, then sets the pool, which the other constructor leaves null.
		this(trigger, UMChannelFilterPair.of(trigger));
		_threadPool = threadPool;
	}

	protected AbstractListener(Trigger trigger, List<UMChannelFilterPair> channelFilterPairs) {
		_trigger = trigger;
		_channelFilterPairs = channelFilterPairs;
		// The capacity is at least 1, since LinkedBlockingQueue rejects 0, so a trigger capacity
		// of 0 or less gives a queue of one.
		_queueCapacity = Math.max(1, trigger.getCapacity());
		// The refill level is clamped to 0..capacity: capacity 10 with refill 4 gives 4, refill 20
		// gives 10, and refill -1 gives 0.
		_throttledQueueCapacity = Math.min(_queueCapacity, Math.max(0, trigger.getRefillLevel()));
		_messageQueue = new LinkedBlockingQueue<T>(_queueCapacity);
	}

	/** Opens what the listener needs from its provider before it subscribes. */
	protected void init() throws Exception {
		// Drops anything left from a previous run, so a restart does not dispatch stale messages.
		_messageQueue.clear();
	}

	protected abstract void createListener() throws CommException;

	protected abstract void stopListener(boolean deleteSubscription) throws Exception;

	protected abstract void pauseListener() throws Exception;

	protected abstract void resumeListener() throws Exception;

	protected abstract ConnectionAlias getConnectionAlias();

	protected abstract void initMessageDispatcher();

	/** Deletes the trigger's subscription on the provider. */
	public abstract void unsubscribe();

	/** Connects, subscribes and starts dispatching. */
	public synchronized void start() throws Exception {
		_state = STATE.STARTING;
		// The latch is reset only after init and createListener succeed, just before RUNNING is
		// set and the dispatcher starts, so each run's stop waits for that run's post.
		try {
			init();
			createListener();
			_stopLatch.semReset();
			_state = STATE.RUNNING;
			initMessageDispatcher();
		} catch (Exception e) {
			_state = STATE.STOPPED;
			destroy(false);
			throw e;
		}
	}

	/** Stops subscribing and dispatching, waiting at most timeout ms for the dispatcher to end. */
	public void stop(long timeout) {
		synchronized (this) {
			// A second or concurrent stop returns at once, while STARTING, RUNNING,
			// PREPARING_TO_STOP and RECONNECTING all go ahead.
			if (isStoppedOrStopping()) {
				return;
			}
			_state = STATE.STOPPING;
			try {
				stopListener(false);
			} catch (Exception e) {
				Server.logError(e);
			}
		}
		try {
			// The wait happens outside the monitor, so start and other synchronized calls are not
			// held for up to timeout ms. After the timeout the listener is stopped whether or not
			// the latch was posted.
			_stopLatch.semWait(timeout);
		} catch (InterruptedException e) {
			// The interrupt flag is restored, and the stop still completes.
			Thread.currentThread().interrupt();
		}
		// Set without the lock. STOPPING has already made the dispatcher loop exit on its next
		// check.
		_state = STATE.STOPPED;
		destroy(false);
	}

	/** Marks the subscription stopped: no more messages are taken. */
	protected void stopListener() {
		_messageListenerRunning = false;
		// The post releases a stop waiting on the latch.
		_stopLatch.semPost();
	}

	/** Ends the listener; the messages still queued are given back to the provider by their subscriptions. */
	protected void destroy(boolean deleteSubscription) {
		// Only the local queue is cleared. The subscription is removed only when
		// deleteSubscription is true, which start and stop never pass.
		_messageQueue.clear();
		if (deleteSubscription) {
			unsubscribe();
		}
	}

	public boolean isRunning() {
		return _state == STATE.RUNNING;
	}

	public boolean isStoppedOrStopping() {
		return _state == STATE.STOPPED || _state == STATE.STOPPING;
	}

	public boolean isRunningOrPreparingToStop() {
		return _state == STATE.RUNNING || _state == STATE.PREPARING_TO_STOP;
	}

	public boolean isRetrievalSuspended() {
		return _retrievalSuspended;
	}

	/** Stops taking messages from the provider until resumeRetrieval. */
	public void suspendRetrieval() throws MessagingSubsystemException {
		try {
			pauseListener();
			_retrievalSuspended = true;
		} catch (Exception e) {
			throw new MessagingSubsystemException(e);
		}
	}

	public void resumeRetrieval() throws MessagingSubsystemException {
		try {
			resumeListener();
			_retrievalSuspended = false;
		} catch (Exception e) {
			throw new MessagingSubsystemException(e);
		}
	}

	public boolean isProcessingSuspended() {
		return _processingSuspended;
	}

	/** Keeps the received messages queued, running no service, until resumeProcessing. */
	public void suspendProcessing() {
		_processingSuspended = true;
	}

	public void resumeProcessing() {
		_processingSuspended = false;
	}

	/** The provider no longer delivers: the dispatcher ends once the queue is done. */
	protected void stopProcessing() {
		_messageListenerRunning = false;
	}

	/** Called after each message queued: a full queue throttles the trigger. */
	protected void pauseProcessing() {
		// The flag is set once each time the queue fills, so the debug line is logged once per
		// filling, not for every message that finds the queue full.
		if (_messageQueue.remainingCapacity() == 0 && !_isThrottled) {
			_isThrottled = true;
			JournalLogger.logDebugPlus(3, 998, 153, "trigger " + _trigger.getName() + " queue is full");
		}
	}

	/** Called as messages leave the queue: a throttled trigger fills again at its refill level. */
	public void checkForThrottling() {
		// With capacity 10 and refill level 4, the throttle lifts once 4 or fewer messages remain.
		// A refill level of 0 holds it until the queue is empty.
		if (_isThrottled && _messageQueue.size() <= _throttledQueueCapacity) {
			_isThrottled = false;
		}
	}

	/** The name the trigger's subscriptions go by on the provider: the client prefix and the trigger's name. */
	protected String createSubscriptionNameString(String prefix) {
		// Dots and colons become underscores: trigger a.b:t with prefix C gives C_a_b_t, and a
		// null or empty prefix gives a_b_t.
		String name = _trigger.getName().replace('.', '_').replace(':', '_');
		return prefix == null || prefix.isEmpty() ? name : prefix + "_" + name;
	}

	public TriggerStatTracker getStats() {
		return _stats;
	}

	/**
	 * These package-level accessors let a dispatcher in this package read the listener's setup in
	 * its constructor.
	 */
	ControlledTriggerSvcThreadPool getThreadPool() {
		return _threadPool;
	}

	BlockingQueue<T> getMessageQueue() {
		return _messageQueue;
	}

	List<UMChannelFilterPair> getChannelFilterPairs() {
		return _channelFilterPairs;
	}

	ConnectionAlias connectionAlias() {
		return getConnectionAlias();
	}

	boolean debugTrace() {
		return _debugTrace;
	}

	Trigger trigger() {
		return _trigger;
	}
}
