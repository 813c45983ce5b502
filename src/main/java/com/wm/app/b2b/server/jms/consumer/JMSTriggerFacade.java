/*
 * Tracks the run-time state of each JMS trigger by name and gives one facade per use to read that
 * state, change it and read the trigger's settings. The static triggers map holds one
 * single-element int array per name, and every facade built for that name shares that array, so a
 * suspend through one facade is seen by all. A trigger must be registered before a facade can be
 * built by name; the constructor taking a trigger node registers it first. Settings are read
 * through the namespace node on every call and fall back to fixed defaults when no node is found.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.websvc.WSEndpoint;
import com.wm.msg.JMSDestinationFilterPair;
import com.wm.msg.JMSRoutingRule;
import com.wm.msg.JoinCondition;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The run-time control of one JMS trigger by name: its state (STATE_ENABLED, STATE_DISABLED or
 * STATE_SUSPENDED), suspended and resumed here. JMS triggers are known here once registered.
 */
public class JMSTriggerFacade {
    /**
     * State codes stored in the shared array; register, suspendTrigger and resumeTrigger are the
     * only code here that writes them.
     */
    public static final int STATE_ENABLED = 0;
    public static final int STATE_DISABLED = 1;
    public static final int STATE_SUSPENDED = 2;

    /**
     * Name to state holder, kept sorted by the TreeMap so getSortedJMSTriggerNames needs no sort;
     * every access locks the map itself.
     */
    private static final Map<String, int[]> triggers = new TreeMap<String, int[]>();

    private final String triggerName;
    /**
     * The same array object as the map's entry for triggerName, so writes through any facade or
     * through register(name, enabled) are shared. A facade keeps its array after unregister, and a
     * later register makes a new one.
     */
    private final int[] state;

    /** The service whose answer tells when a suspended trigger's resources are back, by trigger. */
    private static final Map<String, NSName> monitoringServices =
            new ConcurrentHashMap<String, NSName>();

    /** The facade of a JMS trigger node, made known if it wasn't. */
    public JMSTriggerFacade(JMSTrigger trigger) throws JMSSubsystemException {
        // The name is registered inside the this(...) call because the delegating constructor must
        // be the first statement. The by-name constructor therefore always finds an entry and
        // never throws for this path.
        this(registered(trigger.getNSName().getFullName()));
    }

    private static String registered(String triggerName) {
        register(triggerName);
        return triggerName;
    }

    /** The service the trigger waits on for its resources, else its node's resource monitoring service; or null. */
    public NSName getResourceMonitoringSvcName() {
        // A service set through setResourceMonitoringSvcName wins, and the node is only looked up
        // when none is set. For example, with none set and no node for the name, both are null and
        // null is returned.
        NSName waiting = monitoringServices.get(triggerName);
        JMSTrigger trigger = waiting == null ? node() : null;
        return trigger == null ? waiting : trigger.getResourceMonitoringSvcName();
    }

    public void setResourceMonitoringSvcName(NSName serviceName) {
        // Kept until resetResourceMonitoringSvcName removes it, and shared by all facades of the
        // same trigger name.
        monitoringServices.put(triggerName, serviceName);
    }

    public void resetResourceMonitoringSvcName() {
        monitoringServices.remove(triggerName);
    }

    public JMSTriggerFacade(String triggerName) throws JMSSubsystemException {
        synchronized (triggers) {
            // Only the lookup needs the map lock; the array found is then guarded by its own lock
            // in getState and the suspend and resume methods.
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
            // An existing entry is left alone, so registering a known or suspended trigger again
            // keeps its current state.
            triggers.putIfAbsent(triggerName, new int[] {STATE_ENABLED});
        }
    }

    /** Makes a JMS trigger known, enabled or disabled; a known one is enabled or disabled as said, a suspended one stays so. */
    static void register(String triggerName, boolean enabled) {
        synchronized (triggers) {
            int[] state = triggers.putIfAbsent(triggerName, new int[] {enabled ? STATE_ENABLED : STATE_DISABLED});
            // Overwrites a known entry unless it is suspended and enabled is asked for. So
            // suspended plus enabled=true stays suspended, suspended plus enabled=false becomes
            // disabled, and disabled plus enabled=true becomes enabled.
            if (state != null && (state[0] != STATE_SUSPENDED || !enabled)) {
                state[0] = enabled ? STATE_ENABLED : STATE_DISABLED;
            }
        }
    }

    /** The trigger that receives the SOAP requests of a JMS provider web service endpoint alias. */
    static String wsEndpointTriggerName(String alias) {
        // Alias "a" gives "wsEndpointTrigger:a"; the add and delete methods both derive their key
        // here, so they always address the same entry.
        return "wsEndpointTrigger:" + alias;
    }

    /** Makes the trigger of a JMS provider web service endpoint known, enabled. */
    public static void addWSProviderEndpoint(String alias, WSEndpoint.JMSEndpointInfo endpointInfo) {
        register(wsEndpointTriggerName(alias));
    }

    public static void deleteWSEndpointTrigger(String alias) {
        unregister(wsEndpointTriggerName(alias));
    }

    /** Makes a trigger known from its stored data ("triggerName"), e.g. a web service endpoint's at start. */
    public static void dynamicallyLoadTrigger(String packageName, IData triggerData) throws JMSSubsystemException {
        // The cursor is destroyed before the null check, so it is released on the failing path
        // too.
        IDataCursor c = triggerData.getCursor();
        String name = IDataUtil.getString(c, "triggerName");
        c.destroy();
        if (name == null) {
            throw new JMSSubsystemException("The trigger data names no trigger");
        }
        register(name);
    }

    /** The trigger's node in the namespace, or null. */
    private JMSTrigger node() {
        // Looked up anew on every call, so settings follow the current namespace node. It is null
        // when the name has no node or the node is not a JMSTrigger.
        NSNode node = Namespace.current()
                .getNode(NSName.create(triggerName));
        return node instanceof JMSTrigger ? (JMSTrigger) node : null;
    }

    public String getAliasName() {
        JMSTrigger trigger = node();
        return trigger == null ? null : trigger.getAliasName();
    }

    public int getJmsTriggerType() {
        JMSTrigger trigger = node();
        // Without a node, the getters here answer as for a plain trigger: no alias, standard type,
        // batch size 1 and an empty rule list.
        return trigger == null ? JMSTrigger.TYPE_STANDARD : trigger.getJmsTriggerType();
    }

    public int getBatchSize() {
        JMSTrigger trigger = node();
        return trigger == null ? 1 : trigger.getBatchSize();
    }

    public ArrayList<JMSRoutingRule> getRoutingRules() {
        JMSTrigger trigger = node();
        return trigger == null ? new ArrayList<JMSRoutingRule>() : trigger.getRoutingRules();
    }

    /** The destinations of the trigger with their durable subscribers and message selectors. */
    public ArrayList<JMSDestinationFilterPair> getDestinationFilterPairs() {
        ArrayList<JMSDestinationFilterPair> pairs = new ArrayList<>();
        JMSTrigger trigger = node();
        // With no node, the loop runs over an empty array and an empty list is returned, never
        // null.
        for (Values d : trigger == null ? new Values[0] : trigger.getDestinations()) {
            pairs.add(new JMSDestinationFilterPair(d.getString("destinationName"),
                    d.getString("destinationType"), d.getString("durableSubscriberName"),
                    "true".equalsIgnoreCase(d.getString("durableSubscriberNoLocal")), d.getString("messageSelector")));
        }
        return pairs;
    }

    /** A run setting of the trigger's node, or the default. */
    private String setting(String name, String defaultValue) {
        JMSTrigger trigger = node();
        return trigger == null ? defaultValue : trigger.getSetting(name, defaultValue);
    }

    /** The user the trigger's services run as. */
    public String getExecuteUser() {
        return setting("executeUser", "Administrator");
    }

    /** A trigger with a batch size above one is not run concurrently. */
    public boolean isConcurrent() {
        // Batch size 5 gives false whatever the thread count. Batch size 1 with 4 threads gives
        // true, and batch size 1 with 1 thread gives false.
        return getBatchSize() <= 1 && getMaxConcurrentThreads() > 1;
    }

    public int getMaxConcurrentThreads() {
        // Stored settings are strings; a value that is not a number makes parseInt throw
        // NumberFormatException to the caller. The same holds for the other numeric settings
        // below.
        return Integer.parseInt(setting("maxConcurrentThreads", "1"));
    }

    public int getConnectionCount() {
        return Integer.parseInt(setting("connectionCount", "1"));
    }

    public int getPrefetchSize() {
        return Integer.parseInt(setting("prefetchSize", "10"));
    }

    public String getAcknowledgeMode() {
        return setting("acknowledgeMode", "CLIENT_ACKNOWLEDGE");
    }

    // The settings below are those of a new trigger: the trigger node keeps none of them.

    public int getJoinType() {
        // Fixed values, not read from the node, so changing them here changes them for every
        // trigger.
        return JoinCondition.AND;
    }

    public long getJoinTimeout() {
        return 86400000L;
    }

    // Error handling, from the trigger's node.

    /** Whether an error that is not transient suspends the trigger. */
    public boolean getSuspendOnError() {
        // Boolean.parseBoolean gives false for anything but a case-insensitive "true", including a
        // missing setting replaced by the default.
        return Boolean.parseBoolean(setting("suspendOnError", "false"));
    }

    /** -1: the trigger retries until the service succeeds. */
    public int getMaxDeliveryAttempts() {
        return Integer.parseInt(setting("maxDeliveryAttempts", "-1"));
    }

    public long getRedeliveryDelay() {
        return Long.parseLong(setting("redeliveryDelay", "10000"));
    }

    public String getRedeliveryFailureAction() {
        return setting("redeliveryFailureAction", "Throw exception");
    }

    // The settings below are those of a new trigger: the trigger node keeps none of them.

    public boolean getInDoubtDetection() {
        return false;
    }

    public boolean getResolveWithHistory() {
        return false;
    }

    public long getResolutionHistoryTTL() {
        return 7200000L;
    }

    public NSName getResolverServiceName() {
        return null;
    }

    public static void unregister(String triggerName) {
        synchronized (triggers) {
            // Facades already built keep working on their own array, but the name is no longer
            // listed and can no longer be looked up by name.
            triggers.remove(triggerName);
        }
    }

    /** The names of the JMS triggers, sorted. */
    public static String[] getSortedJMSTriggerNames() {
        synchronized (triggers) {
            // TreeMap keys come out in ascending String order; the array is a copy made under the
            // lock, so callers may iterate it freely.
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
            // Only an enabled trigger is suspended; a disabled one stays disabled, and a second
            // call does nothing.
            if (state[0] == STATE_ENABLED) {
                state[0] = STATE_SUSPENDED;
            }
        }
    }

    /** Lets a suspended trigger take messages again. */
    public void resumeTrigger() {
        synchronized (state) {
            // Only a suspended trigger is enabled again; calling this on a disabled trigger leaves
            // it disabled.
            if (state[0] == STATE_SUSPENDED) {
                state[0] = STATE_ENABLED;
            }
        }
    }
}
