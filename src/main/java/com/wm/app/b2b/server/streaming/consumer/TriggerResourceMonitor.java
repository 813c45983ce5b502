/*
 * Parks triggers that are waiting for resources, grouped by the full name of each trigger's
 * resource monitoring service, and polls those services from one scheduled system task. addTrigger
 * queues a trigger and schedules the task if the scheduler does not already list it. On each run,
 * Monitor invokes every queued service. A result of AVAILABLE enables that service's triggers and
 * drops the service, CANCELED only drops it, and the task is cancelled once no services remain.
 * The queue map is shared by callers and the task thread and is guarded by synchronizing on the
 * map itself.
 */
package com.wm.app.b2b.server.streaming.consumer;

import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.resources.StreamingBundle;
import com.wm.app.b2b.server.streaming.StreamingSubsystemException;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

public class TriggerResourceMonitor {

	public enum InvokeStatus {
		AVAILABLE, UNAVAILABLE, CANCELED
	}

	/**
	 * Lazily created singleton; isInitialized reports whether getInstance has ever been called.
	 */
	private static TriggerResourceMonitor _instance;
	/**
	 * Maps a monitoring service's full name to the triggers waiting on it; a service key exists
	 * only while its queue holds at least one trigger.
	 */
	private final HashMap<String, TriggerQueue> _resumeTasks;
	private CronJob _monitorTask = null;
	private static final String LS = System.getProperty("line.separator");
	private static final String MONITOR_TASK_NAME = "Event Trigger Resource Monitor";
	private static final String MONITORING_INTERVAL_PROPERTY = "watt.server.streaming.trigger.monitoringInterval";
	/**
	 * Read in seconds; with the default of 60, scheduleNewTask sets an interval of 60000 ms and a
	 * first run 60 s after scheduling.
	 */
	private static final int MONITORING_INTERVAL_DEFAULT = 60; // seconds

	private TriggerResourceMonitor() {
		_resumeTasks = new HashMap<String, TriggerQueue>();
	}

	public static synchronized TriggerResourceMonitor getInstance() {
		if (_instance == null) {
			_instance = new TriggerResourceMonitor();
		}
		return _instance;
	}

	public static boolean isInitialized() {
		return _instance != null;
	}

	public int size() {
		return _resumeTasks.size();
	}

	/**
	 * A trigger already queued under its service is ignored, because TriggerQueue is keyed by
	 * trigger name.
	 */
	public void addTrigger(Trigger trigger) throws Exception {
		if (trigger == null) {
			throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "trigger");
		}
		if (trigger.getStreamingResourceMonitoringSvc() == null) {
			throw new StreamingSubsystemException(StreamingBundle.MISSING_REQUIRED_PARAMETER, "resourceMonitoringSvc");
		}

		String serviceName = trigger.getStreamingResourceMonitoringSvc().getFullName();

		synchronized (_resumeTasks) {
			// First, add the trigger to the trigger queue for the specified service
			if (_resumeTasks.containsKey(serviceName)) {
				TriggerQueue queue = _resumeTasks.get(serviceName);
				queue.add(trigger);
			} else {
				TriggerQueue queue = new TriggerQueue(trigger);
				_resumeTasks.put(serviceName, queue);
			}

			// Now, if the monitor task is not running, then schedule it to run
			if (!isTaskRunning()) {
				scheduleNewTask();
			}
		}
	}

	/**
	 * Removes the trigger from the first service queue that holds it. Emptying that queue drops
	 * the service, and emptying the map cancels the monitor task.
	 */
	public void removeTriggerAfterManualRestart(Trigger trigger) {
		if (trigger == null || _resumeTasks.isEmpty()) {
			return;
		}

		synchronized (_resumeTasks) {
			String[] serviceNames = getServiceNames();
			if (serviceNames == null) {
				return;
			}

			for (String serviceName : serviceNames) {
				TriggerQueue queue = _resumeTasks.get(serviceName);
				if (queue.remove(trigger)) {
					if (queue.size() < 1) {
						_resumeTasks.remove(serviceName);
						if (_resumeTasks.isEmpty()) {
							cancelTask();
						}
					}
					break;
				}
			}
		}
	}

	/**
	 * Matches by task name in the scheduler's list, so any job with this name counts as running,
	 * whether or not it is _monitorTask.
	 */
	private boolean isTaskRunning() {
		// Check the system task list for the monitor task
		CronJob[] cronJobs = Scheduler.getTaskList();
		if (cronJobs != null) {
			for (CronJob job : cronJobs) {
				if (job.getName().equals(MONITOR_TASK_NAME)) {
					return true;
				}
			}
		}
		return false;
	}

	private void scheduleNewTask() {
		// An existing, uncancelled task object is reused and only rescheduled. A new one is built
		// when there is none or the old one was cancelled.
		if (_monitorTask == null || _monitorTask.isCancelled()) {
			long interval = Config.getIntProperty(MONITORING_INTERVAL_DEFAULT, MONITORING_INTERVAL_PROPERTY);
			interval = interval * 1000; // Convert the interval to milliseconds
			long when = System.currentTimeMillis() + interval;
			// When true, the CronJob is built with the cron argument and a trailing true. When
			// false, only the name, runnable, start time and interval are passed.
			boolean doNotOverlap = Config.getBooleanProperty(true, "watt.server.trigger.resourceMonitoring.donotOverlap");
			if (doNotOverlap) {
				_monitorTask = new CronJob(MONITOR_TASK_NAME, new Monitor(), when, interval, Scheduler.getCron(), true);
			} else {
				_monitorTask = new CronJob(MONITOR_TASK_NAME, new Monitor(), when, interval);
			}
		}

		Scheduler.scheduleTask(_monitorTask);
		JournalLogger.logDebugPlus(2, 70, 179);
	}

	private void cancelTask() {
		if (_monitorTask != null) {
			Scheduler.cancelTask(_monitorTask);
		}
		// Clearing the field forces scheduleNewTask to build a fresh CronJob next time.
		_monitorTask = null;
		JournalLogger.logDebug(71, 179);
	}

	/**
	 * Returns a copied array of the keys, so callers can iterate while entries are removed, or
	 * null when nothing is queued.
	 */
	private String[] getServiceNames() {
		synchronized (_resumeTasks) {
			if (_resumeTasks.isEmpty()) {
				return null;
			}
			Set<String> set = _resumeTasks.keySet();
			String[] serviceNames = new String[set.size()];
			set.toArray(serviceNames);
			return serviceNames;
		}
	}

	public String toString() {
		StringBuilder sb = new StringBuilder("Trigger Resource Monitor system task is running: " + isTaskRunning());
		synchronized (_resumeTasks) {
			String[] serviceNames = getServiceNames();
			if (serviceNames != null) {
				for (String name : serviceNames) {
					sb.append(LS).append("Monitoring service: ").append(name);
					TriggerQueue queue = _resumeTasks.get(name);
					Trigger[] triggers = queue.getAll();
					for (Trigger trigger : triggers) {
						sb.append(LS).append("  Trigger: ").append(trigger.getName());
					}
				}
			}
		}
		return sb.toString();
	}

	/**
	 * Keyed by trigger name. A trigger is therefore held at most once per service, and a second
	 * trigger object with the same name is ignored.
	 */
	private static class TriggerQueue {
		HashMap<String, Trigger> queue;

		private TriggerQueue(Trigger trigger) {
			String name = trigger.getName();
			queue = new HashMap<String, Trigger>();
			queue.put(name, trigger);
			JournalLogger.logDebugPlus(2, 72, 179, name);
		}

		private void add(Trigger trigger) {
			String name = trigger.getName();
			if (!queue.containsKey(name)) {
				queue.put(name, trigger);
				JournalLogger.logDebug(72, 179, name);
			}
		}

		private boolean remove(Trigger trigger) {
			String name = trigger.getName();
			if (queue.containsKey(name)) {
				queue.remove(name); // Once we've found and removed the trigger, we're done
				return true;
			}
			return false;
		}

		private int size() {
			return queue.size();
		}

		private Trigger[] getAll() {
			Collection<Trigger> collection = queue.values();
			Trigger[] out = new Trigger[collection.size()];
			collection.toArray(out);
			return out;
		}

		private void clear() {
			queue.clear();
		}
	}

	/**
	 * This task is scheduled according to the interval for monitoring Integration Server
	 * resources required by the queued triggers. For each monitoring service it invokes
	 * the service; when the service reports the resources as available, the triggers
	 * queued for that service are resumed, and when it reports cancel, monitoring of
	 * that service stops.
	 */
	public class Monitor implements Runnable {
		@Override
		public void run() {

			// Works on a snapshot, so services are invoked without holding the map lock, and a
			// service added during this run is first polled on the next run.
			String[] serviceNames = getServiceNames();
			if (serviceNames != null) {
				for (String name : serviceNames) {
					InvokeStatus status = invokeService(name);
					JournalLogger.logDebug(73, 179, name, status.toString());

					switch (status) {
					// Resuming and removal happen under the lock, so a trigger added for this
					// service at the same moment is either resumed now or kept queued until the
					// next run.
					case AVAILABLE:
						synchronized (_resumeTasks) {
							resumeTriggers(name);
							_resumeTasks.remove(name);
							if (_resumeTasks.isEmpty()) {
								cancelTask();
							}
						}
						break;
					case CANCELED:
						synchronized (_resumeTasks) {
							_resumeTasks.remove(name);
							if (_resumeTasks.isEmpty()) {
								cancelTask();
							}
						}
						JournalLogger.logDebug(77, 179, name);
						break;
					// UNAVAILABLE leaves the queue untouched, so the service is polled again at
					// the next interval.
					default:
					}
				}
			}
		}

		/**
		 * Only an isAvailable value equal to true or cancel, ignoring case, changes the outcome. A
		 * null result, a missing key, any other value, or any exception yields UNAVAILABLE.
		 */
		private InvokeStatus invokeService(String serviceName) {
			try {
				// Invoke the monitoring service
				Session session = new Session("Common Messaging Trigger Resource Monitor");
				// Runs as the trigger user with no input pipeline, under a new session created for
				// each call.
				Values v = session.invoke(TriggerManager.getTriggerUser(), NSName.create(serviceName), null);

				// Retrieve the isAvailable parameter from the service output
				if (v == null) {
					return InvokeStatus.UNAVAILABLE;
				}
				IDataCursor dc = v.getIData().getCursor();
				if (!dc.first("isAvailable")) {
					// The response does not contain the isAvailable parameter
					return InvokeStatus.UNAVAILABLE;
				}
				String value = (String) dc.getValue();
				// The cursor is destroyed only on this path; the earlier returns leave it as is.
				dc.destroy();

				if (value.equalsIgnoreCase("true")) {
					// All required resources are available
					return InvokeStatus.AVAILABLE;
				} else if (value.equalsIgnoreCase("cancel")) {
					// The service indicated that we should not continue to check resource availability
					return InvokeStatus.CANCELED;
				}

			} catch (Exception ex) {
				// Log the error and fall through to return UNAVAILABLE status
				JournalLogger.logError(74, 179, serviceName, ex);
			}

			return InvokeStatus.UNAVAILABLE;
		}

		private void resumeTriggers(String serviceName) {
			if (_resumeTasks.containsKey(serviceName)) {
				TriggerQueue queue = _resumeTasks.get(serviceName);
				Trigger[] triggers = queue.getAll();
				// The queue is cleared before enabling, and the caller then drops the service. A
				// trigger whose enable throws is logged and is not queued again.
				queue.clear();

				for (Trigger trigger : triggers) {
					try {
						trigger.enable();
						JournalLogger.logDebugPlus(2, 75, 179, trigger.getName());
					} catch (Exception ex) {
						JournalLogger.logError(76, 179, trigger.getName(), ex);
					}
				}
			}
		}
	}
}
