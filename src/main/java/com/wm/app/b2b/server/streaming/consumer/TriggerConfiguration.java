package com.wm.app.b2b.server.streaming.consumer;

import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.streaming.StreamingSubsystem;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.app.b2b.server.streaming.admin.ConnectionAlias;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Observable;
import java.util.Observer;
import java.util.Set;

public class TriggerConfiguration implements Observer {
	private HashMap<String, Trigger> triggerMap = new HashMap<String, Trigger>();
	private final Object triggerLock = new Object();
	private final StreamingSubsystem _subsystem;
	private final ConsumerThreadPool _threadPool;

	public TriggerConfiguration(StreamingSubsystem subsystem) {
		_subsystem = subsystem;
		int threadPoolThrottle = 100;
		_threadPool = ConsumerThreadPool.create(threadPoolThrottle);
	}

	/**
	 * Registers a trigger which observes the alias its linked to and adds
	 * it to the trigger map. Nothing is registered unless the WmStreaming
	 * package is enabled.
	 * <p>
	 * Access to the TriggerConfiguration data structures is guarded by the
	 * trigger lock. This fcn can be called directly by Admin API thread,
	 * or indirectly by thread performing alias state change.
	 * @param trigger
	 * @throws StreamingSubsystemException
	 */
	public void registerTrigger(Trigger trigger) throws StreamingSubsystemException {

		if (trigger == null) {
			return;
		}

		// do not register if WmStreaming isn't running
		com.wm.app.b2b.server.Package wmStreamingPkg = PackageManager.getPackage("WmStreaming");
		if (wmStreamingPkg == null || wmStreamingPkg.getState() == null || !wmStreamingPkg.getState().isEnabled()) {
			return;
		}

		synchronized (triggerLock) {
			JournalLogger.logDebugPlus(4, 998, 179, new String[] { "REGISTER TRIGGER: " + trigger.getName() });

			// only observe alias if we havent already done this for another trigger
			if (isAliasNotFound(trigger.getAliasName())) {
				JournalLogger.logDebugPlus(4, 998, 179,
						new String[] { "ADD OBSERVER FOR TRIGGER: " + trigger.getName() + " ON ALIAS " + trigger.getAliasName() });
				try {
					ConnectionAlias alias = _subsystem.getRuntimeConfiguration().getConnectionAlias(trigger.getAliasName());
					alias.addObserver(this);
					alias.setTriggerDependency(true);
				} catch (com.wm.app.b2b.server.streaming.StreamingSubsystemException ex) {
					if (_subsystem.getRuntimeConfiguration().doesConnectionAliasExist(trigger.getAliasName())) {
						throw ex;
					}
				}
			} else {
				JournalLogger.logDebugPlus(4, 998, 179,
						new String[] { "NOT ADDING OBSERVER FOR TRIGGER: " + trigger.getName() + " ON ALIAS " + trigger.getAliasName() });
			}

			// add to trigger map
			triggerMap.put(trigger.getName(), trigger);
		}
	}

	/**
	 * Unregisters a trigger. If it is the last trigger using an alias, then
	 * this object stops observing the alias and the alias's trigger dependency
	 * is cleared. Access is guarded by the trigger lock so as not to conflict
	 * with thread performing alias state changes.
	 * 
	 * @param trigger
	 * @throws StreamingSubsystemException
	 */
	public void unregisterTrigger(Trigger trigger) throws StreamingSubsystemException {

		if (trigger == null) {
			return;
		}

		synchronized (triggerLock) {
			// remove from map
			triggerMap.remove(trigger.getName());

			// remove as observer if its the last trigger watching this alias
			try {
				// The trigger was removed from the map above, so this is true only when it was the
				// last trigger on the alias.
				if (isAliasNotFound(trigger.getAliasName())) {
					// remove trigger as observer for alias notifications
					ConnectionAlias alias = _subsystem.getRuntimeConfiguration().getConnectionAlias(trigger.getAliasName());
					alias.deleteObserver(this);
					alias.setTriggerDependency(false);
				}
			} catch (com.wm.app.b2b.server.streaming.StreamingSubsystemException ex) {
				if (_subsystem.getRuntimeConfiguration().doesConnectionAliasExist(trigger.getAliasName())) {
					throw ex;
				}
			}
		}
	}

	/**
	 * This locks on the object itself, not on triggerLock, so it does not exclude registerTrigger
	 * or unregisterTrigger; the lookups it calls take triggerLock themselves.
	 */
	synchronized public void reregisterAssociatedTriggers(ConnectionAlias alias) {

		if (alias == null) {
			return;
		}

		String aliasName = alias.getName();
		String[] trigList = getSortedTriggerNamesForAlias(aliasName);
		if (trigList == null || trigList.length <= 0) {
			return;
		}
		alias.addObserver(this);
		alias.setTriggerDependency(true);

		for (String trig : trigList) {
			Trigger t = getTrigger(trig);
			// Triggers that are missing from the map or already running are skipped, so calling
			// this twice does not register a running trigger again.
			if (t == null || t.isRunning()) {
				continue;
			}
			t.register();
		}
	}

	/**
	 * This method deletes the trigger and stops it from running. It also
	 * unregisters the trigger from this object meaning this object will
	 * not know about this trigger any longer
	 * @param trigger
	 */
	public void deleteTrigger(Trigger trigger) {

		if (trigger == null) {
			return;
		}

		// destroy it and make sure its not running in the thread pool
		trigger.stopTrigger(true);

		// now just clean it up from the trigger map
		try {
			unregisterTrigger(trigger);
		} catch (Exception ex) {
			JournalLogger.logError(302, 179, new String[] { trigger.getName(), ex.toString() });
		}
	}

	/**
	 * This implements the Observer interface which allows this object
	 * to observe connection alias state changes.
	 */
	@Override
	public void update(Observable o, Object arg) {
		JournalLogger.logInfo(998, 179, new String[] { "Update called for alias: " + ((ConnectionAlias) o).getName() + ", state = " + arg });

		// Only RUNNING and STOPPING cause any action; every other status is logged and ignored.
		// The reference comparison requires arg to be the enum constant itself.
		if (arg == ConnectionAlias.ConnectionStatus.RUNNING) {
			startTriggers((ConnectionAlias) o);
		} else if (arg == ConnectionAlias.ConnectionStatus.STOPPING) {
			stopTriggers((ConnectionAlias) o);
		}
	}

	public ConsumerThreadPool getThreadPool() {
		return _threadPool;
	}

	/**
	 * Starts all enabled, not yet running triggers registered for the alias.
	 * Triggers that fail to start are recorded as failed on the alias.
	 * @param alias
	 */
	private void startTriggers(ConnectionAlias alias) {
		JournalLogger.logDebug(204, 179, alias.getName());
		Trigger[] triggers = getTriggers(alias.getName());
		if (triggers == null) {
			return;
		}
		for (Trigger trigger : triggers) {
			if (trigger.isEnabled() && !trigger.isRunning()) {
				try {
					trigger.startTrigger();
				} catch (Exception ex) {
					JournalLogger.logError(205, 179, trigger.getName(), ex);
					// A failed start is recorded on the alias so that startTriggers(alias, names)
					// can retry just those triggers later.
					alias.addFailedTrigger(trigger.getName(), ConnectionAlias.FailedStateCode.TRIGGER_FAILED_WHILE_STARTING);
				}
			}
		}
	}

	/**
	 * Starts a list of triggers on an alias that is transitioning to RUNNING status.
	 * This will be called when the connection alias is reconnecting to just those
	 * triggers that failed at startup.
	 * 
	 * @param alias
	 * @param triggerNames
	 */
	public boolean startTriggers(ConnectionAlias alias, String triggerNames[]) {
		boolean totalSuccess = true; // assume the best
		for (String triggerName : triggerNames) {
			Trigger trigger = getTrigger(triggerName);
			// Names that are unknown, or that belong to another alias, are skipped without
			// changing the result or the alias's failed list.
			if (trigger != null && trigger.getAliasName().equals(alias.getName())) {
				try {
					JournalLogger.logInfo(998, 179, "Connection alias " + alias.getName() + " is attempting to restart trigger " + trigger.getName()
							+ ", trigger status = " + trigger.getStatus().name());
					if (trigger.isEnabled() && !trigger.isRunning()) {
						trigger.startTrigger();
					}
					// make sure to remove this failed trigger regardless of whether it was originally
					// enabled or not. If it wasn't enabled then we have fulfilled the ConnectionAlias goals
					alias.removeFailedTrigger(triggerName);
				} catch (Exception ex) {
					totalSuccess = false;
					JournalLogger.logInfo(998, 179, "trigger " + triggerName + " failed restart: " + ex);
				}
			}
		}
		return totalSuccess;
	}

	/**
	 * Stops all enabled triggers registered for the alias. All of them are
	 * first told to prepare to stop so they stop receiving data as soon as
	 * possible, then each is stopped.
	 * @param alias
	 */
	private void stopTriggers(ConnectionAlias alias) {
		JournalLogger.logInfo(207, 179, alias.getName());
		Trigger[] triggers = getTriggers(alias.getName());
		if (triggers == null) {
			return;
		}

		// we need to notify all triggers so they stop receiving data as soon as possible
		for (Trigger trigger : triggers) {
			if (trigger.isEnabled()) {
				trigger.prepareToStopTrigger();
			}
		}

		boolean first = true;
		for (Trigger trigger : triggers) {
			if (trigger.isEnabled()) {
				if (first) {
					// Only the first enabled trigger is stopped with the boolean overload; every
					// later one is stopped with the argument 0.
					trigger.stopTrigger(false);
					first = false;
				} else {
					trigger.stopTrigger(0);
				}
			}
		}
	}

	public String[] getSortedTriggerNames() {
		ArrayList<String> list;

		synchronized (triggerLock) {
			// An empty map yields an empty array, never null.
			if (triggerMap.size() < 1) {
				return new String[0];
			}
			list = new ArrayList<String>();
			Set<Map.Entry<String, Trigger>> set = triggerMap.entrySet();
			for (Map.Entry<String, Trigger> entry : set) {
				list.add(entry.getKey());
			}

			String[] triggerNames = new String[list.size()];
			list.toArray(triggerNames);
			Arrays.sort(triggerNames);
			return triggerNames;
		}
	}

	private String[] getSortedTriggerNamesForAlias(String aliasName) {
		ArrayList<String> list;

		// A null or empty alias name yields an empty array rather than an exception.
		if (aliasName == null || aliasName.length() < 1) {
			return new String[0];
		}

		synchronized (triggerLock) {
			if (triggerMap.size() < 1) {
				return new String[0];
			}
			list = new ArrayList<String>();
			Set<Map.Entry<String, Trigger>> set = triggerMap.entrySet();
			for (Map.Entry<String, Trigger> entry : set) {
				if (aliasName.equals(entry.getValue().getAliasName())) {
					list.add(entry.getKey());
				}
			}

			String[] triggerNames = new String[list.size()];
			list.toArray(triggerNames);
			Arrays.sort(triggerNames);
			return triggerNames;
		}
	}

	/**
	 * Retrieves all triggers for all aliases.
	 * @return
	 */
	public Trigger[] getTriggers() {
		return getTriggers(null);
	}

	/**
	 * Retrieves all triggers for the specified alias.
	 * @param aliasName
	 * @return
	 */
	private Trigger[] getTriggers(String aliasName) {

		// This check reads the map outside the lock, so the emptiness test can race with a
		// concurrent registration.
		if ((triggerMap == null) || (triggerMap.isEmpty())) {
			return null;
		}

		// Callers must handle null, which is returned both for an empty map and when no trigger
		// matches the alias.
		synchronized (triggerLock) {
			ArrayList<Trigger> triggerList = new ArrayList<Trigger>();
			for (String key : triggerMap.keySet()) {
				Trigger trigger = (Trigger) triggerMap.get(key);
				if (aliasName != null && !aliasName.equals(trigger.getAliasName())) {
					continue;
				}
				triggerList.add(trigger);
			}
			if (!triggerList.isEmpty()) {
				Trigger[] triggerArray = new Trigger[triggerList.size()];
				triggerList.toArray(triggerArray);
				return triggerArray;
			}
		}

		return null;
	}

	public Trigger getTrigger(String triggerName) {

		if ((triggerName == null) || (triggerName.length() < 1)) {
			return null;
		}

		// Like getTriggers, the emptiness test happens outside triggerLock.
		if ((triggerMap == null) || (triggerMap.isEmpty())) {
			return null;
		}

		synchronized (triggerLock) {
			return triggerMap.get(triggerName);
		}
	}

	/**
	 * This method should be called only in a synchronized area of code.
	 * It loops through the trigger map and returns true if it cannot
	 * find any other trigger that uses this alias.
	 * @param aliasName
	 * @return
	 */
	private boolean isAliasNotFound(String aliasName) {
		boolean hasMatch = false;
		for (Map.Entry<String, Trigger> triggerEntry : triggerMap.entrySet()) {
			// This throws a NullPointerException when aliasName is null.
			if (aliasName.equals(triggerEntry.getValue().getAliasName())) {
				hasMatch = true;
				break;
			}
		}
		return !hasMatch;
	}

	public boolean doesTriggerExist(String triggerName) {
		if ((triggerName == null) || (triggerName.length() < 1)) {
			return false;
		}
		// This reads the map without taking triggerLock.
		return triggerMap.containsKey(triggerName);
	}
}
