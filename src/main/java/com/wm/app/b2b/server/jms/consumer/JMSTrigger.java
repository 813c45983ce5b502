/*
 * Defines a JMS trigger node and runs its consumers. fromData and toData carry the node's
 * destinations, batch size, routing rules and run settings. register records the trigger with
 * JMSTriggerFacade and, when the trigger is enabled and its alias is connected, calls
 * startConsumer. startConsumer opens one session per consumer context, with a consumer for each
 * destination, and starts a daemon thread per context running receive. receive takes the context,
 * pulls a batch from the first destination that has messages and hands it to the consumer thread
 * pool as a ContinuousExecutionTask. stopConsumer clears the started flag and waits for those
 * threads, and startTriggers does one or the other for every trigger of an alias.
 */
package com.wm.app.b2b.server.jms.consumer;

import com.wm.app.b2b.server.dispatcher.wmmessaging.MessagingLogger;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.lang.ns.NSJMSTrigger;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.Namespace;
import com.wm.msg.JMSRoutingRule;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

import javax.jms.Connection;
import javax.jms.Destination;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.Session;
import javax.jms.Topic;

/**
 * A JMS trigger: consumes messages from JMS destinations and hands them to services. The thread
 * manager looks for it on the stack to tell trigger threads apart.
 *
 * Its node holds the destinations (destinationName, destinationType QUEUE or TOPIC, an optional
 * messageSelector, for a topic an optional durableSubscriberName), the routing rules (name,
 * serviceName, filter) and the batch size. Started, it receives on its alias's connection, on a
 * session that is transacted when the alias is (a concurrent one on a session for each of its
 * threads), and runs each received batch as a task on the consumer thread pool.
 */
public class JMSTrigger extends NSJMSTrigger {

    /** Standard JMS trigger. */
    public static final int TYPE_STANDARD = 0;
    /** SOAP-JMS trigger (web service endpoint). */
    public static final int TYPE_SOAP_JMS = 1;

    private int jmsTriggerType;
    /**
     * Empty until fromData supplies destinations; a trigger without any opens sessions that have
     * no consumers.
     */
    private Values[] destinations = new Values[0];
    /**
     * Defaults to 1. Above 1, every task gets a JMSMessage array; at 1, it gets a single document.
     */
    private int batchSize = 1;
    /** The node's run settings, each by the name of its JMSTriggerFacade answer. */
    static final String[] SETTINGS = {"enabled", "executeUser", "maxConcurrentThreads", "connectionCount", "prefetchSize",
        "acknowledgeMode", "suspendOnError", "maxDeliveryAttempts", "redeliveryDelay", "redeliveryFailureAction",
        "resourceMonitoringSvcName"};
    /**
     * Holds only those names in SETTINGS that the node data carried; getSetting falls back to its
     * default for the rest.
     */
    private final Values settings = new Values();
    /**
     * Volatile because the receive threads read it in their loop without the lock under which
     * startConsumer and stopConsumer change it.
     */
    private volatile boolean consumerStarted;
    /**
     * Guarded by this object's lock; stopConsumer swaps the list out under the lock and joins the
     * threads outside it.
     */
    private final List<Thread> consumerThreads = new ArrayList<Thread>();

    public JMSTrigger(Namespace ns, int jmsTriggerType) {
        super(ns, "jms-trigger");
        this.jmsTriggerType = jmsTriggerType;
    }

    public int getJmsTriggerType() {
        return jmsTriggerType;
    }

    public String getName() {
        return getNSName().getFullName();
    }

    /** The destinations it receives from (destinationName, destinationType, messageSelector, ...). */
    public Values[] getDestinations() {
        return destinations;
    }

    public int getBatchSize() {
        return batchSize;
    }

    /** A run setting of the node (one of SETTINGS), or the default when the node has none. */
    public String getSetting(String name, String defaultValue) {
        String value = settings.getString(name);
        // An empty value counts as absent, so getSetting("executeUser", null) on a stored ""
        // returns null.
        return value == null || value.isEmpty() ? defaultValue : value;
    }

    /** Whether the node lets the trigger take messages once registered. */
    public boolean isEnabled() {
        // parseBoolean makes anything but "true", in any case, false, so "yes" disables the
        // trigger while a missing setting enables it.
        return Boolean.parseBoolean(getSetting("enabled", "true"));
    }

    /** The service whose isAvailable answer resumes the trigger a transient error suspended, or null. */
    public NSName getResourceMonitoringSvcName() {
        String name = getSetting("resourceMonitoringSvcName", null);
        return name == null ? null : NSName.create(name);
    }

    /** The trigger's run state (JMSTriggerFacade.STATE_ENABLED, ...). */
    public int getState() {
        try {
            // Asks a facade for the live state. When the facade cannot be made, the trigger counts
            // as disabled, which makes receive sleep instead of taking messages.
            return new JMSTriggerFacade(getName()).getState();
        } catch (JMSSubsystemException e) {
            return JMSTriggerFacade.STATE_DISABLED;
        }
    }

    public boolean isConsumerStarted() {
        return consumerStarted;
    }

    @Override
    protected Values toData() {
        Values v = super.toData();
        v.put("destinations", destinations);
        // The batch size is written as text, the same form fromData parses.
        v.put("batchSize", String.valueOf(batchSize));
        // Each routing rule becomes a Values holding its name, its service name and its filter's
        // source text.
        Values[] rules = new Values[getRoutingRules().size()];
        for (int i = 0; i < rules.length; i++) {
            JMSRoutingRule rule = getRoutingRules().get(i);
            rules[i] = new Values();
            putOpt(rules[i], "name", rule.getName());
            putOpt(rules[i], "serviceName", rule.getServiceName().getFullName());
            putOpt(rules[i], "filter", rule.getFilter() == null ? null : rule.getFilter().getSource());
        }
        v.put("routingRules", rules);
        // Only the names in SETTINGS are written, read from the settings this node loaded.
        for (String name : SETTINGS) {
            putOpt(v, name, settings.getString(name));
        }
        return v;
    }

    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        // Each part is replaced only when the data carries it; absent keys leave the current
        // destinations, batch size, settings and rules in place.
        if (v.getValuesArray("destinations") != null) {
            destinations = v.getValuesArray("destinations");
        }
        String size = v.getString("batchSize");
        if (size != null) {
            // Trimmed, then parsed; text that is not an integer throws NumberFormatException out
            // of fromData.
            batchSize = Integer.parseInt(size.trim());
        }
        for (String name : SETTINGS) {
            if (v.getString(name) != null) {
                settings.put(name, v.getString(name));
            }
        }
        Values[] rules = v.getValuesArray("routingRules");
        if (rules != null) {
            // Rules present in the data replace all existing rules, in their listed order. The
            // order matters because ExecutionTask uses only the first rule.
            getRoutingRules().clear();
            for (Values rule : rules) {
                getRoutingRules().add(new JMSRoutingRule(rule.getString("name"),
                        NSName.create(rule.getString("serviceName")), rule.getString("filter")));
            }
        }
    }

    /**
     * Opens the trigger's consumers on its started alias and receives on them until stopConsumer.
     */
    public synchronized void startConsumer() throws Exception {
        // A start while already started is ignored. The method is synchronized, so two concurrent
        // starts cannot both pass this check.
        if (consumerStarted) {
            return;
        }
        // Needs JMSSubsystem.startUp to have run, since before it the runtime configuration is
        // null.
        final ConnectionAlias alias = JMSSubsystem.getInstance().getRuntimeConfiguration()
                .getConnectionAlias(getAliasName());
        Connection connection = alias.getConnection();
        if (connection == null) {
            throw new JMSSubsystemException(JMSBundle.JMS_UNEXPECTED_ERROR,
                    "JMS connection alias " + alias.getName() + " is not started");
        }
        // Any transaction type other than TRANSACTION_NONE gives transacted sessions. Otherwise
        // the sessions use CLIENT_ACKNOWLEDGE, so that ExecutionTask can acknowledge or recover
        // after the service.
        boolean transacted = alias.getTransactionType() != ConnectionAlias.TRANSACTION_NONE;
        // a concurrent trigger takes up to its threads at once, each on a consumer of its own
        JMSTriggerFacade facade = new JMSTriggerFacade(this);
        // A concurrent trigger with maxConcurrentThreads 4 gets four contexts, each with its own
        // session, consumers and receive thread; a non-concurrent trigger gets one.
        PooledConsumerContext[] contexts = new PooledConsumerContext[facade.isConcurrent() ? facade.getMaxConcurrentThreads() : 1];
        for (int c = 0; c < contexts.length; c++) {
            Session session = connection.createSession(transacted,
                    transacted ? Session.SESSION_TRANSACTED : Session.CLIENT_ACKNOWLEDGE);
            MessageConsumer[] consumers = new MessageConsumer[destinations.length];
            for (int i = 0; i < destinations.length; i++) {
                String name = destinations[i].getString("destinationName");
                // Any destination type other than TOPIC, in any case, is treated as a queue.
                boolean topic = "TOPIC".equalsIgnoreCase(destinations[i].getString("destinationType"));
                Destination dest = topic ? session.createTopic(name) : session.createQueue(name);
                String selector = destinations[i].getString("messageSelector");
                String durable = destinations[i].getString("durableSubscriberName");
                // the consumers of a topic share one subscription, so each message comes once; a named
                // durable subscription keeps what is published while the trigger is stopped
                if (topic && durable != null && !durable.isEmpty()) {
                    // With several contexts, a durable subscription must be shared for all of them
                    // to attach to it. A single context uses a plain durable consumer, which also
                    // honours durableSubscriberNoLocal.
                    consumers[i] = contexts.length > 1
                            ? session.createSharedDurableConsumer((Topic) dest, durable, selector)
                            : session.createDurableConsumer((Topic) dest, durable, selector,
                                    "true".equalsIgnoreCase(destinations[i].getString("durableSubscriberNoLocal")));
                } else {
                    // A non-durable topic with several contexts shares a subscription named after
                    // the trigger. Queues and single-context topics get an ordinary consumer.
                    consumers[i] = topic && contexts.length > 1
                            ? session.createSharedConsumer((Topic) dest, getName(), selector)
                            : session.createConsumer(dest, selector);
                }
            }
            contexts[c] = new PooledConsumerContext(c, new ConsumerContext(session, consumers));
        }
        final MessagingLogger logger = new MessagingLogger(alias.getName(), MessagingLogger.Type.MSG_CONSUMER, getName());
        // Set before the threads start; otherwise their loops would see false and exit at once.
        consumerStarted = true;
        for (final PooledConsumerContext context : contexts) {
            Thread thread = new Thread(new Runnable() {
                public void run() {
                    receive(alias, context, logger);
                }
            }, "JMS Trigger " + getName());
            // Daemon threads do not keep the JVM running at shutdown.
            thread.setDaemon(true);
            consumerThreads.add(thread);
            thread.start();
        }
    }

    /** Receives on each destination in turn while started and enabled, a batch per task. */
    private void receive(ConnectionAlias alias, PooledConsumerContext context, MessagingLogger logger) {
        ControlledConsumerThreadPool pool = ControlledConsumerThreadPool.getInstance();
        while (consumerStarted && !context.isReleased()) {
            try {
                // poolTake waits up to 1000 ms; on false, the loop rechecks the started and
                // released flags and tries again.
                if (!context.poolTake(1000)) {
                    continue;
                }
                Message[] batch = null;
                int index = 0;
                // Destinations are tried in order from index 0 on every round, so an earlier
                // destination with messages is always served before later ones.
                if (getState() == JMSTriggerFacade.STATE_ENABLED) {
                    for (; index < context.getConsumerContext().getDestinationCount() && batch == null; index++) {
                        batch = receiveBatch(context.getConsumerContext().getMessageConsumer(index));
                    }
                } else {
                    // A trigger that is not enabled receives nothing; it sleeps 500 ms and then
                    // hands the context back through poolReturn.
                    Thread.sleep(500);
                }
                // A batch taken while stopConsumer ran is not executed. It is neither committed
                // nor acknowledged, so the provider can deliver it again.
                if (batch == null || !consumerStarted) {
                    context.poolReturn(false, false);
                    continue;
                }
                // The for loop increments index after the receive that found the batch, so index -
                // 1 is that destination. A batch from destination 0 leaves index at 1 and passes
                // 0.
                pool.runTarget(new ContinuousExecutionTask(alias, batch, this, index - 1, context, pool, logger));
            } catch (Exception e) {
                JournalLogger.logError(998, 134, "JMS trigger " + getName() + " failed to receive: " + e);
                // Errors are logged and the loop keeps running; the context goes back through
                // poolReturn with its first argument true, unlike the idle path.
                context.poolReturn(true, false);
            }
        }
        try {
            // Before closing, waits up to 10000 ms in poolTake so that a task still using this
            // context's session can finish. The session closes whether or not the wait succeeds,
            // and also after an interrupt.
            context.poolTake(10000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        context.getConsumerContext().close();
    }

    private Message[] receiveBatch(MessageConsumer consumer) throws Exception {
        // Waits up to 200 ms for a first message; after that, the batch takes only messages
        // already available, up to batchSize. With batchSize 3 and two messages waiting, the batch
        // holds two and nothing more is waited for.
        Message first = consumer.receive(200);
        if (first == null) {
            return null;
        }
        List<Message> batch = new ArrayList<Message>();
        batch.add(first);
        for (Message m; batch.size() < batchSize && (m = consumer.receiveNoWait()) != null;) {
            batch.add(m);
        }
        return batch.toArray(new Message[0]);
    }

    /**
     * Makes the trigger known, enabled or disabled as its node says, and starts an enabled one if
     * its alias is connected; otherwise it starts when its alias connects.
     */
    public boolean register() {
        // The facade learns of the trigger even when it is not started, so its state can be read
        // and changed.
        JMSTriggerFacade.register(getName(), isEnabled());
        RuntimeConfiguration runtime = JMSSubsystem.getInstance().getRuntimeConfiguration();
        try {
            // Starting needs an enabled node, a started subsystem, an existing alias and a
            // connected alias; if any is missing, the method returns true without starting.
            if (isEnabled() && runtime != null && runtime.doesConnectionAliasExist(getAliasName())
                    && runtime.getConnectionAlias(getAliasName()).isConnected()) {
                startConsumer();
            }
            return true;
        } catch (Exception e) {
            JournalLogger.logError(998, 134, "JMS trigger " + getName() + " failed to start: " + e);
            return false;
        }
    }

    /** Stops the trigger and forgets it (its package unloads). */
    @Override
    public boolean unregister() {
        // Consumers stop before the facade forgets the trigger, so the receive threads can still
        // look up its state while they wind down.
        stopConsumer();
        JMSTriggerFacade.unregister(getName());
        return super.unregister();
    }

    /** Starts (the alias has connected) or stops (it disconnects) the registered triggers of an alias. */
    public static void startTriggers(String aliasName, boolean start) {
        for (String name : JMSTriggerFacade.getSortedJMSTriggerNames()) {
            // Names the facade holds but the namespace no longer has, and nodes belonging to
            // another alias, are skipped.
            Object node = com.wm.app.b2b.server.ns.Namespace.current().getNode(name);
            if (node instanceof JMSTrigger && aliasName.equals(((JMSTrigger) node).getAliasName())) {
                // Starting goes through register, so the node's enabled setting still decides, and
                // the facade record is written again.
                if (start) {
                    ((JMSTrigger) node).register();
                } else {
                    ((JMSTrigger) node).stopConsumer();
                }
            }
        }
    }

    /** Stops receiving; the consumers close once the running task is done. */
    public void stopConsumer() {
        Thread[] threads;
        // The flag and the thread list change under the lock. The joins happen outside it, so
        // startConsumer and other synchronized calls are not held up during the waits.
        synchronized (this) {
            consumerStarted = false;
            threads = consumerThreads.toArray(new Thread[0]);
            consumerThreads.clear();
        }
        for (Thread thread : threads) {
            try {
                // Each thread gets up to 10000 ms; a thread still running after that is no longer
                // tracked here.
                thread.join(10000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }
}
