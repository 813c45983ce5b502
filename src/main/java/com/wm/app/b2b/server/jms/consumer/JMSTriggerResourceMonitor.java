package com.wm.app.b2b.server.jms.consumer;

import com.talrero.wmio.commons.util.ACLUtil;
import com.talrero.wmio.commons.util.CommonsUtil;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.dispatcher.trigger.TriggerManager;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.CronJob;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.Collection;
import java.util.HashMap;
import java.util.Set;

/**
 * Resume triggers once the resource is back
 */
public class JMSTriggerResourceMonitor {
    /**
     * Singleton
     */
    private static JMSTriggerResourceMonitor _instance;

    /**
     * Keyed by the full name of the monitoring service; every trigger waiting on the same service
     * shares one queue. All access goes through synchronized (_resumeTasks).
     */
    private HashMap<String, TriggerQueue> _resumeTasks; // Hash map of services being monitored and the suspended triggers

    private CronJob _monitorTask = null; // Task that invokes the monitor services and if successful resumes all of its corresponding triggers

    private static final String LS = System.getProperty("line.separator"); // Line separator used for toString

    private static final String MONITOR_TASK_NAME = "JMS Trigger Resource Monitor"; // System task name

    private static final String MONITORING_INTERVAL_PROPERTY = "watt.server.jms.trigger.monitoringInterval"; // Monitoring time interval in seconds

    private static final int MONITORING_INTERVAL_DEFAULT = 60; // Default monitoring time interval in seconds

    /**
     * Constructor
     */
    private JMSTriggerResourceMonitor() {
        // Private, because instances are created only by getInstance.
        super();
        _resumeTasks = new HashMap<String, TriggerQueue>();
    }

    /**
     * Get the singleton or create an instance of this JMSTriggerResourceMonitor
     * 
     * @return JMSTriggerResourceMonitor instance
     */
    public synchronized static JMSTriggerResourceMonitor getInstance() {
        if (_instance == null) {
            _instance = new JMSTriggerResourceMonitor();
        }
        return _instance;
    }

    /**
     * Check whether the instance is initialized or not.
     * 
     * @return true if initialized and false otherwise.
     */
    public static boolean isInitialized() {
        // Not synchronized, so a call racing with the first getInstance may still see false.
        return _instance != null;
    }

    /**
     * Return the number of services being monitored currently
     * 
     * @return size of the resume tasks
     */
    public int size() {
        return _resumeTasks.size();
    }

    /**
     * Add a trigger to monitor. It must contain a resource monitoring service definition.
     * 
     * @param trigger - The trigger to be monitored against its service.
     * @throws JMSSubsystemException
     */
    public void addTrigger(JMSTrigger trigger) throws JMSSubsystemException {
        addTrigger(new JMSTriggerFacade(trigger));
    }

    /**
     * Add a trigger to monitor. It must contain a resource monitoring service definition.
     * 
     * @param trigger - The trigger facade to be monitored against its service.
     * @throws JMSSubsystemException
     */
    public void addTrigger(JMSTriggerFacade trigger) throws JMSSubsystemException {
        if (trigger == null || trigger.getResourceMonitoringSvcName() == null) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "trigger");
        }
        String serviceName = trigger.getResourceMonitoringSvcName().getFullName();
        synchronized (_resumeTasks) {
            // A trigger name already queued under this service is left as it is.
            if (_resumeTasks.containsKey(serviceName)) {
                // Add trigger to the queue
                TriggerQueue queue = (TriggerQueue) _resumeTasks.get(serviceName);
                queue.add(trigger);
            } else {
                // Create a new queue for the trigger
                TriggerQueue queue = new TriggerQueue(trigger);
                _resumeTasks.put(serviceName, queue);
            }
            // The scheduler's task list is checked by task name, so a task registered under the
            // same name from elsewhere would also count as running.
            if (!isTaskRunning()) {
                // Create and schedule the new resource monitor task
                scheduleNewTask();
            }
        }
    }

    /**
     * Remove a trigger that need not be monitored anymore.
     * 
     * @param trigger
     */
    public void removeTrigger(JMSTriggerFacade trigger) {
        if (trigger == null) {
            return;
        }
        synchronized (_resumeTasks) {
            String[] serviceNames = getServiceNames();
            if (serviceNames != null) {
                for (int i = 0; i < serviceNames.length; i++) {
                    TriggerQueue queue = (TriggerQueue) _resumeTasks.get(serviceNames[i]);
                    // A trigger is taken out of the first service queue that holds its name and no
                    // others.
                    if (queue.remove(trigger)) {
                        if (queue.size() < 1) {
                            // Remove the queue
                            _resumeTasks.remove(serviceNames[i]);
                            if (_resumeTasks.isEmpty()) {
                                // Cancel task since no triggers are left to monitor
                                cancelTask();
                            }
                        }
                        break;
                    }
                }
            }
        }
    }

    /**
     * Checks whether the system task is running
     * 
     * @return true if the monitor task is in the scheduler's task list
     */
    private boolean isTaskRunning() {
        CronJob[] cronJobs = Scheduler.getTaskList();
        if (cronJobs != null) {
            for (int i = 0; i < cronJobs.length; i++) {
                if (cronJobs[i].getName().equals(MONITOR_TASK_NAME)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Schedule system task
     */
    private void scheduleNewTask() {
        if (_monitorTask == null || _monitorTask.isCancelled()) {
            // Create a new CronJob for the resource monitoring task
            long interval = Config.getIntProperty(MONITORING_INTERVAL_DEFAULT, MONITORING_INTERVAL_PROPERTY) * 1000;
            long when = System.currentTimeMillis() + interval;
            boolean doNotOverlap = com.wm.util.Config.getBooleanProperty(true, "watt.server.trigger.resourceMonitoring.donotOverlap");
            // With the default of true, the CronJob is built with its no-overlap flag set, so a
            // slow run of the monitoring service is not started again on top of itself.
            if (doNotOverlap) {
                _monitorTask = new CronJob(MONITOR_TASK_NAME, new Monitor(), when, interval, Scheduler.getCron(), true);
            } else {
                _monitorTask = new CronJob(MONITOR_TASK_NAME, new Monitor(), when, interval);
            }
        }
        // A task that has not been cancelled is scheduled again as the same object rather than
        // rebuilt.
        Scheduler.scheduleTask(_monitorTask);
        JournalLogger.logDebug(72, 134);
    }

    /**
     * Cancel system task
     */
    private void cancelTask() {
        if (_monitorTask != null) {
            Scheduler.cancelTask(_monitorTask);
        }
        // Clearing the field makes the next scheduleNewTask build a fresh CronJob instead of
        // rescheduling a cancelled one.
        _monitorTask = null; // Set to null so that a new task is created
        JournalLogger.logDebug(73, 134);
    }

    /**
     * Get all service names being monitored
     * 
     * @return the service names, or null if none are monitored
     */
    private String[] getServiceNames() {
        synchronized (_resumeTasks) {
            // Returns null rather than an empty array when the map is empty; callers check for
            // null.
            if (_resumeTasks == null || _resumeTasks.isEmpty()) {
                return null;
            } else {
                Set<String> set = _resumeTasks.keySet();
                String[] serviceNames = new String[set.size()];
                // A copy of the keys is taken so that callers can remove map entries while they
                // iterate.
                set.toArray(serviceNames);
                return serviceNames;
            }
        }
    }

    /**
     * Returns a string with all resources and corresponding triggers being monitored
     * 
     * @return description of the monitor state
     */
    @Override
    public String toString() {
        StringBuffer sb = new StringBuffer();

        sb.append("Trigger Resource Monitor system task is running: " + this.isTaskRunning());

        synchronized (_resumeTasks) {
            String[] serviceNames = getServiceNames();
            if (serviceNames != null) {
                for (int i = 0; i < serviceNames.length; i++) {
                    sb.append(LS + "Monitoring service: " + serviceNames[i]);
                    TriggerQueue queue = (TriggerQueue) _resumeTasks.get(serviceNames[i]);
                    JMSTriggerFacade[] triggers = queue.getAll();
                    for (int j = 0; j < triggers.length; j++) {
                        sb.append(LS + "  Trigger: " + triggers[j].getTriggerName());
                    }
                }
            }
        }

        return sb.toString();
    }

    /**
     * Class to hold the queue of triggers for each service being monitored
     */
    private class TriggerQueue {
        /**
         * Keyed by trigger name, so each trigger appears at most once per service.
         */
        HashMap<String, JMSTriggerFacade> queue = null;

        private TriggerQueue(JMSTriggerFacade trigger) {
            super();
            String name = trigger.getTriggerName();
            queue = new HashMap<String, JMSTriggerFacade>();
            queue.put(name, trigger);
            JournalLogger.logDebug(74, 134, name);
        }

        private void add(JMSTriggerFacade trigger) {
            String name = trigger.getTriggerName();
            if (!queue.containsKey(name)) {
                queue.put(name, trigger);
                JournalLogger.logDebug(74, 134, name);
            }
        }

        private boolean remove(JMSTriggerFacade trigger) {
            String name = trigger.getTriggerName();
            if (queue.containsKey(name)) {
                queue.remove(name);
                return true;
            }
            return false;
        }

        private int size() {
            return queue.size();
        }

        private JMSTriggerFacade[] getAll() {
            Collection<JMSTriggerFacade> collection = queue.values();
            JMSTriggerFacade[] out = new JMSTriggerFacade[collection.size()];
            collection.toArray(out);
            return out;
        }

        private void clear() {
            queue.clear();
        }
    }

    /**
     * The monitor that invokes the services and resumes triggers
     */
    public class Monitor implements Runnable {
        /**
         * Invokes resource monitoring service and if successful resume corresponding triggers
         */
        @Override
        public void run() {
            // The service names are a snapshot, and each service is invoked outside the lock, so a
            // trigger added while an invocation runs is resumed and removed along with the rest
            // when that service reports available.
            String[] serviceNames = getServiceNames();
            if (serviceNames != null) {
                for (int i = 0; i < serviceNames.length; i++) {
                    boolean isSuccessful = invokeService(serviceNames[i]);
                    String status = "not available";
                    if (isSuccessful) {
                        status = "available";
                    }
                    JournalLogger.logDebug(75, 134, serviceNames[i], status);
                    if (isSuccessful) {
                        synchronized (_resumeTasks) {
                            resumeTriggers(serviceNames[i]);
                            // Remove the queue
                            _resumeTasks.remove(serviceNames[i]);
                            if (_resumeTasks.isEmpty()) {
                                // Cancel task since all triggers have resumed
                                cancelTask();
                            }
                        }
                    }
                }
            }
        }

        /**
         * Invoke the resource monitoring service defined with the trigger. The service has an output parameter "isAvailable" that indicates whether the
         * resource is available or not. A value of "true" implies that the resource is available.
         * 
         * @param serviceName - The resource monitoring service to invoke.
         * @return true if the resource is available, false otherwise
         */
        private boolean invokeService(String serviceName) {
            try {
                Session session = new Session("JMS Trigger Resource Monitor");
                String tenantGroup = null;
                if (Server.inILive()) {
                    tenantGroup = setupILiveAuthorization(serviceName);
                }
                // Runs the service as the trigger user with no input; a null result counts as
                // unavailable.
                Values v;
                try {
                    v = session.invoke(TriggerManager.getTriggerUser(), NSName.create(serviceName), null);
                } finally {
                    if (tenantGroup != null) {
                        TriggerManager.getTriggerUser().remove(UserManager.getGroup(tenantGroup));
                    }
                }
                if (v == null) {
                    return false;
                }
                IDataCursor dc = v.getIData().getCursor();
                // The resource counts as available only when the "isAvailable" output is present
                // and equals "true", ignoring case; any other value, or an exception, means
                // unavailable.
                if (!dc.first("isAvailable")) {
                    return false;
                }
                String value = (String) dc.getValue();
                dc.destroy();
                if (!value.equalsIgnoreCase("true")) {
                    return false;
                }
            } catch (Exception ex) {
                JournalLogger.logError(76, 134, serviceName, ex);
                return false;
            }
            return true;
        }

        /**
         * Setup the permissions as stage00 administrator of the tenant owning the service.
         * 
         * @return the tenant's administrator group, which the invocation takes away again
         * @throws Exception
         */
        private String setupILiveAuthorization(String service) throws Exception {
            String tenantId = CommonsUtil.getTenantIdFromIntegration(service);
            // The tenant's group name is built from the tenant id plus a fixed suffix and added to
            // the shared trigger user before each invocation.
            String tenantAdministratorGroupName = tenantId + "_stage00_Administrator";
            User runAsUser = TriggerManager.getTriggerUser();
            ACLUtil.createTenantExecutorsACLIfNotPresent(tenantId, runAsUser);
            runAsUser.add(tenantAdministratorGroupName);
            return tenantAdministratorGroupName;
        }

        /**
         * Resume all triggers against this resource
         * 
         * @param serviceName
         */
        private void resumeTriggers(String serviceName) {
            if (_resumeTasks.containsKey(serviceName)) {
                TriggerQueue queue = (TriggerQueue) _resumeTasks.get(serviceName);
                JMSTriggerFacade[] triggers = queue.getAll();
                // The triggers are copied and the queue is cleared before resuming, so the queue
                // is already empty even when a resume throws.
                queue.clear();
                for (int j = 0; j < triggers.length; j++) {
                    try {
                        // The monitoring service name is reset before resuming, and a failure on
                        // one trigger is logged without stopping the others.
                        triggers[j].resetResourceMonitoringSvcName();
                        triggers[j].resumeTrigger();
                        JournalLogger.logDebug(77, 134, triggers[j].getTriggerName());
                    } catch (Exception ex) {
                        JournalLogger.logError(78, 134, triggers[j].getTriggerName(), ex);
                    }
                }
            }
        }
    }
}
