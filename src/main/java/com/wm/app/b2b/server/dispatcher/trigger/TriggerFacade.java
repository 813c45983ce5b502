/*
 * Keeps a static registry of trigger run-time states, keyed and sorted by name, and wraps one
 * registered name in a facade that reads and changes that state. register must come before the
 * constructor, because the constructor throws for an unknown name. unregister drops the State from
 * the registry, but facades already made keep their own reference to it. Suspend and resume calls
 * first change the shared State under its own lock, then look up the trigger's node in the current
 * namespace and pass the change on to it and its listener. The settings getters read the node on
 * every call and fall back to fixed values when the name has no Trigger node.
 */
package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.dispatcher.AbstractListener;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.msg.ICondition;

import java.util.Map;
import java.util.TreeMap;

/**
 * The run-time control of one native trigger: whether its document retrieval and its processing
 * run, are suspended for good or suspended for a while. Triggers are known here once registered.
 */
public class TriggerFacade {

	/** The retrieval and processing states of a trigger: active, active-temp, suspended or suspended-temp. */
	public static class TriggerRunTimeStatus {
		private final String retrievalState;
		private final String processingState;

		TriggerRunTimeStatus(String retrievalState, String processingState) {
			this.retrievalState = retrievalState;
			this.processingState = processingState;
		}

		public String getRetrievalState() {
			return retrievalState;
		}

		public String getProcessingState() {
			return processingState;
		}
	}

	/**
	 * Mutable flags shared by every facade of one name; all false means active. Writes and the
	 * status snapshot lock on the instance itself.
	 */
	static final class State {
		boolean retrievalSuspended, retrievalTemp, processingSuspended, processingTemp;
	}

	/**
	 * The TreeMap keeps names sorted for names(). It is not thread-safe, so every access locks on
	 * the map.
	 */
	private static final Map<String, State> triggers = new TreeMap<String, State>();

	private final String name;
	private final State state;

	public TriggerFacade(String name) throws ServiceException {
		synchronized (triggers) {
			// Only the lookup is locked. The State found is kept, so later calls on this facade
			// still work on it after unregister.
			state = triggers.get(name);
		}
		if (state == null) {
			throw new ServiceException("Trigger " + name + " does not exist");
		}
		this.name = name;
	}

	/** Makes a native trigger known, with retrieval and processing active. */
	public static void register(String name) {
		synchronized (triggers) {
			// putIfAbsent keeps an existing State, so registering a name again does not reset its
			// suspensions.
			triggers.putIfAbsent(name, new State());
		}
	}

	public static void unregister(String name) {
		synchronized (triggers) {
			triggers.remove(name);
		}
	}

	static String[] names() {
		synchronized (triggers) {
			// Returns a copy, so callers can iterate without holding the lock; it is sorted by the
			// TreeMap.
			return triggers.keySet().toArray(new String[0]);
		}
	}

	public String getName() {
		return name;
	}

	public TriggerRunTimeStatus getTriggerRunTimeStatus() {
		synchronized (state) {
			// Both pairs are read under one lock, so a status never mixes an old retrieval value
			// with a new processing one. Example: suspended with temp set gives suspended-temp,
			// and neither flag set gives active.
			return new TriggerRunTimeStatus(text(state.retrievalSuspended, state.retrievalTemp),
					text(state.processingSuspended, state.processingTemp));
		}
	}

	private static String text(boolean suspended, boolean temp) {
		return (suspended ? "suspended" : "active") + (temp ? "-temp" : "");
	}

	/**
	 * Suspends or resumes retrieval, on the trigger's consumer too. applyChange makes a resume clear
	 * a temporary suspension too; persist keeps the state for the trigger's next start.
	 */
	public void setRetrievalSuspended(boolean suspend, boolean applyChange, boolean persist)
			throws MessagingSubsystemException {
		synchronized (state) {
			state.retrievalSuspended = suspend;
			// A suspend leaves the temp flag as it was, and so does a resume without applyChange;
			// only a resume with applyChange clears it.
			if (!suspend && applyChange) {
				state.retrievalTemp = false;
			}
		}
		// The node is looked up after the lock is released, so listener calls run without holding
		// the state lock. With no Trigger node or no listener, only the State changes.
		Trigger trigger = node();
		AbstractListener<?> listener = trigger == null ? null : trigger.getListener();
		if (listener != null && suspend) {
			listener.suspendRetrieval();
		} else if (listener != null) {
			listener.resumeRetrieval();
		}
	}

	/** Suspends or resumes the running of the trigger's services, on its consumer too. */
	public void setProcessingSuspended(boolean suspend, boolean applyChange, boolean persist) {
		synchronized (state) {
			state.processingSuspended = suspend;
			if (!suspend && applyChange) {
				state.processingTemp = false;
			}
		}
		Trigger trigger = node();
		if (trigger == null) {
			return;
		}
		// Unlike retrieval, processing is also set on the Trigger node itself before the listener
		// is told.
		trigger.setProcessingSuspended(suspend);
		AbstractListener<?> listener = trigger.getListener();
		if (listener != null && suspend) {
			listener.suspendProcessing();
		} else if (listener != null) {
			listener.resumeProcessing();
		}
	}

	public boolean isRetrievalSuspendedTemp() {
		return state.retrievalTemp;
	}

	public boolean isProcessingSuspendedTemp() {
		return state.processingTemp;
	}

	/** The trigger's node in the namespace, or null. */
	private Trigger node() {
		// Resolved anew on each call, so a removed or replaced node is seen at once. Any node that
		// is not a Trigger counts as absent.
		NSNode node = Namespace.current()
				.getNode(NSName.create(name));
		return node instanceof Trigger ? (Trigger) node : null;
	}

	public ICondition[] getConditions() {
		Trigger trigger = node();
		return trigger == null ? null : trigger.getConditions();
	}

	/** The connection alias the trigger receives through, once started; else the default messaging alias. */
	public String getConnectionAliasDisplayValue() {
		Trigger trigger = node();
		// DEFAULT is shown both when the node is missing and when it has no connection alias yet.
		return trigger == null || trigger.getConnectionAlias() == null ? "DEFAULT" : trigger.getConnectionAlias().getAliasName();
	}

	public String getExecuteUser() {
		Trigger trigger = node();
		if (trigger != null && trigger.getExecuteUser() != null) {
			return trigger.getExecuteUser();
		}
		// Falls back to the trigger user's name, or to an empty string when getTriggerUser returns
		// null.
		return TriggerManager.getTriggerUser() == null ? "" : TriggerManager.getTriggerUser().getName();
	}

	/** The trigger's queue capacity. */
	public int getMaxDocsPrefetch() {
		Trigger trigger = node();
		// With no node, the capacity reported is 10; getMinDocsPrefetch gives 4 in the same case.
		return trigger == null ? 10 : trigger.getCapacity();
	}

	/** The trigger's queue refill level. */
	public int getMinDocsPrefetch() {
		Trigger trigger = node();
		return trigger == null ? 4 : trigger.getRefillLevel();
	}

	public int getTransportAckSize() {
		Trigger trigger = node();
		return trigger == null ? 1 : trigger.getTransportAckSize();
	}

	public boolean isConcurrent() {
		Trigger trigger = node();
		return trigger != null && trigger.allowsConcurrent();
	}

	public int getMaxConcurrentThreads() {
		Trigger trigger = node();
		return trigger == null ? 1 : trigger.getMaxConcurrentThreads();
	}

	// The trigger node keeps none of the settings below: a trigger runs with those of a new trigger.

	/** How long a join waits for its other documents, in milliseconds (one day). */
	public long getJoinTimeout() {
		// 86400000 ms = 24 × 3600000 ms.
		return 86400000L;
	}

	public boolean isSerialSuspendOnError() {
		return false;
	}

	/** -1: the trigger retries until the service succeeds. */
	public int getMaxDeliveryAttempts() {
		return -1;
	}

	public long getRedeliveryDelay() {
		return 10000L;
	}

	public String getRedeliveryFailureAction() {
		return "Throw exception";
	}

	public NSName getResourceMonitoringSvcName() {
		return null;
	}

	public boolean isInDoubtDetection() {
		return false;
	}

	public boolean isResolveWithHistory() {
		return false;
	}

	/** How long the history of documents is kept, in milliseconds (two hours). */
	public long getResolutionHistoryTTL() {
		return 7200000L;
	}

	public NSName getResolverServiceName() {
		return null;
	}
}
