package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.JMSSubsystemException;

import java.util.Map;
import java.util.TreeMap;

/**
 * The run-time control of one JMS trigger by name: its state (STATE_ENABLED, STATE_DISABLED or
 * STATE_SUSPENDED), suspended and resumed here. JMS triggers are known here once registered.
 */
public class JMSTriggerFacade {
    public static final int STATE_ENABLED = 0;
    public static final int STATE_DISABLED = 1;
    public static final int STATE_SUSPENDED = 2;

    private static final Map<String, int[]> triggers = new TreeMap<String, int[]>();

    private final String triggerName;
    private final int[] state;

    /** The service whose answer tells when a suspended trigger's resources are back, by trigger. */
    private static final Map<String, com.wm.lang.ns.NSName> monitoringServices =
            new java.util.concurrent.ConcurrentHashMap<String, com.wm.lang.ns.NSName>();

    /** The facade of a JMS trigger node, made known if it wasn't. */
    public JMSTriggerFacade(JMSTrigger trigger) throws JMSSubsystemException {
        this(registered(trigger.getNSName().getFullName()));
    }

    private static String registered(String triggerName) {
        register(triggerName);
        return triggerName;
    }

    /** The trigger's resource monitoring service, while it waits for its resources; or null. */
    public com.wm.lang.ns.NSName getResourceMonitoringSvcName() {
        return monitoringServices.get(triggerName);
    }

    public void setResourceMonitoringSvcName(com.wm.lang.ns.NSName serviceName) {
        monitoringServices.put(triggerName, serviceName);
    }

    public void resetResourceMonitoringSvcName() {
        monitoringServices.remove(triggerName);
    }

    public JMSTriggerFacade(String triggerName) throws JMSSubsystemException {
        synchronized (triggers) {
            state = triggers.get(triggerName);
        }
        if (state == null) {
            throw new JMSSubsystemException("JMS trigger " + triggerName + " does not exist");
        }
        this.triggerName = triggerName;
    }

    /** Makes a JMS trigger known, enabled. */
    public static void register(String triggerName) {
        synchronized (triggers) {
            triggers.putIfAbsent(triggerName, new int[] {STATE_ENABLED});
        }
    }

    /** The trigger that receives the SOAP requests of a JMS provider web service endpoint alias. */
    static String wsEndpointTriggerName(String alias) {
        return "wsEndpointTrigger:" + alias;
    }

    /** Makes the trigger of a JMS provider web service endpoint known, enabled. */
    public static void addWSProviderEndpoint(String alias, com.wm.lang.websvc.WSEndpoint.JMSEndpointInfo endpointInfo) {
        register(wsEndpointTriggerName(alias));
    }

    public static void deleteWSEndpointTrigger(String alias) {
        unregister(wsEndpointTriggerName(alias));
    }

    /** Makes a trigger known from its stored data ("triggerName"), e.g. a web service endpoint's at start. */
    public static void dynamicallyLoadTrigger(String packageName, com.wm.data.IData triggerData) throws JMSSubsystemException {
        com.wm.data.IDataCursor c = triggerData.getCursor();
        String name = com.wm.data.IDataUtil.getString(c, "triggerName");
        c.destroy();
        if (name == null) {
            throw new JMSSubsystemException("The trigger data names no trigger");
        }
        register(name);
    }

    public static void unregister(String triggerName) {
        synchronized (triggers) {
            triggers.remove(triggerName);
        }
    }

    /** The names of the JMS triggers, sorted. */
    public static String[] getSortedJMSTriggerNames() {
        synchronized (triggers) {
            return triggers.keySet().toArray(new String[0]);
        }
    }

    public String getTriggerName() {
        return triggerName;
    }

    public int getState() {
        synchronized (state) {
            return state[0];
        }
    }

    public boolean isEnabled() {
        return getState() == STATE_ENABLED;
    }

    /** Stops an enabled trigger taking messages until it is resumed. */
    public void suspendTrigger() {
        synchronized (state) {
            if (state[0] == STATE_ENABLED) {
                state[0] = STATE_SUSPENDED;
            }
        }
    }

    /** Lets a suspended trigger take messages again. */
    public void resumeTrigger() {
        synchronized (state) {
            if (state[0] == STATE_SUSPENDED) {
                state[0] = STATE_ENABLED;
            }
        }
    }
}
