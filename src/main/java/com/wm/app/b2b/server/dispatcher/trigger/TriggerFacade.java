package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.ServiceException;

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

	static final class State {
		boolean retrievalSuspended, retrievalTemp, processingSuspended, processingTemp;
	}

	private static final Map<String, State> triggers = new TreeMap<String, State>();

	private final String name;
	private final State state;

	public TriggerFacade(String name) throws ServiceException {
		synchronized (triggers) {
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
			return triggers.keySet().toArray(new String[0]);
		}
	}

	public String getName() {
		return name;
	}

	public TriggerRunTimeStatus getTriggerRunTimeStatus() {
		synchronized (state) {
			return new TriggerRunTimeStatus(text(state.retrievalSuspended, state.retrievalTemp),
					text(state.processingSuspended, state.processingTemp));
		}
	}

	private static String text(boolean suspended, boolean temp) {
		return (suspended ? "suspended" : "active") + (temp ? "-temp" : "");
	}

	/**
	 * Suspends or resumes retrieval. applyChange makes a resume clear a temporary suspension too;
	 * persist keeps the state for the trigger's next start.
	 */
	public void setRetrievalSuspended(boolean suspend, boolean applyChange, boolean persist) {
		synchronized (state) {
			state.retrievalSuspended = suspend;
			if (!suspend && applyChange) {
				state.retrievalTemp = false;
			}
		}
	}

	public void setProcessingSuspended(boolean suspend, boolean applyChange, boolean persist) {
		synchronized (state) {
			state.processingSuspended = suspend;
			if (!suspend && applyChange) {
				state.processingTemp = false;
			}
		}
	}

	public boolean isRetrievalSuspendedTemp() {
		return state.retrievalTemp;
	}

	public boolean isProcessingSuspendedTemp() {
		return state.processingTemp;
	}
}
