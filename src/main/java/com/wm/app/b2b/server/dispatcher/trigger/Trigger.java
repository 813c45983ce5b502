package com.wm.app.b2b.server.dispatcher.trigger;

import com.wm.app.b2b.server.dispatcher.AbstractListener;
import com.wm.app.b2b.server.dispatcher.DispatchFacade;
import com.wm.app.b2b.server.dispatcher.comms.BrokerBaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.comms.CommsFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.MessagingSubsystemException;
import com.wm.app.b2b.server.dispatcher.trigger.control.ControlledTriggerSvcThreadPool;
import com.wm.app.b2b.server.dispatcher.um.trigger.UMListener;
import com.wm.app.b2b.server.dispatcher.wmmessaging.ConnectionAlias;
import com.wm.app.b2b.server.dispatcher.wmmessaging.RuntimeConfiguration;
import com.wm.app.b2b.server.dispatcher.wmmessaging.UMConnectionAlias;
import com.wm.lang.ns.NSBrokerLocalTrigger;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.Namespace;
import com.wm.msg.Filter;
import com.wm.msg.ICondition;
import com.wm.msg.MessageTypeFilterPair;
import com.wm.msg.SimpleCondition;
import com.wm.util.Values;

/**
 * A trigger on publishable document types, run by the messaging provider or locally: its
 * conditions name the documents it waits for and the services it runs.
 */
public class Trigger extends NSBrokerLocalTrigger {

    /** Why a trigger cannot subscribe; triggers with such an error are registered again when it is mended. */
    public enum ErrorType {
        PDT_DOES_NOT_EXIST, RUNTIME
    }

    private ICondition[] conditions;
    private boolean executeEnabled = true;

    public Trigger(Namespace ns) {
        super(ns, "broker-trigger");
    }

    /**
     * Reads the node's run settings (maxConcurrentThreads, capacity, refillLevel, transportAckSize,
     * executeUser) and conditions: each a name, a serviceName and messageTypeFilterPairs (a
     * messageType with its filter and umFilter, the filter the messaging provider applies).
     */
    @Override
    protected void fromData(Values v) {
        super.fromData(v);
        maxConcurrentThreads = number(v, "maxConcurrentThreads", maxConcurrentThreads);
        capacity = number(v, "capacity", capacity);
        refillLevel = number(v, "refillLevel", refillLevel);
        transportAckSize = number(v, "transportAckSize", transportAckSize);
        executeUser = v.getString("executeUser");
        Values[] cs = v.getValuesArray("conditions");
        if (cs == null) {
            return;
        }
        conditions = new ICondition[cs.length];
        for (int i = 0; i < cs.length; i++) {
            Values[] ps = cs[i].getValuesArray("messageTypeFilterPairs");
            MessageTypeFilterPair[] pairs = new MessageTypeFilterPair[ps == null ? 0 : ps.length];
            for (int j = 0; j < pairs.length; j++) {
                String filter = ps[j].getString("filter");
                pairs[j] = new MessageTypeFilterPair(ps[j].getString("messageType"),
                        filter == null ? null : new Filter(filter), ps[j].getString("umFilter"));
            }
            conditions[i] = new SimpleCondition(cs[i].getString("name"),
                    NSName.create(cs[i].getString("serviceName")), pairs);
        }
    }

    private static int number(Values v, String name, int defaultValue) {
        String value = v.getString(name);
        return value == null || value.trim().isEmpty() ? defaultValue : Integer.parseInt(value.trim());
    }

    public ICondition[] getConditions() {
        return conditions;
    }

    public void setConditions(ICondition[] conditions) {
        this.conditions = conditions;
    }

    /** Whether the trigger runs the services of the documents it receives. */
    public boolean getExecuteEnabled() {
        return executeEnabled;
    }

    public void setExecuteEnabled(boolean executeEnabled) {
        this.executeEnabled = executeEnabled;
    }

    private int maxConcurrentThreads = 1;
    private int capacity = 10;
    private int refillLevel = 4;
    private int transportAckSize = 1;
    private String executeUser;
    private boolean processingSuspended;
    private Throwable lastError;
    private ErrorType lastErrorType;
    private ConnectionAlias connectionAlias;
    private AbstractListener<?> listener;

    public String getName() {
        return getNSName().getFullName();
    }

    /** Whether the trigger runs several messages side by side (it is concurrent, not serial). */
    public boolean allowsConcurrent() {
        return maxConcurrentThreads > 1;
    }

    public int getMaxConcurrentThreads() {
        return maxConcurrentThreads;
    }

    public void setMaxConcurrentThreads(int max) {
        maxConcurrentThreads = max;
    }

    /** How many received messages the trigger queues. */
    public int getCapacity() {
        return capacity;
    }

    /** The queue level at which a full trigger takes messages again. */
    public int getRefillLevel() {
        return refillLevel;
    }

    /** How many processed messages are acknowledged together. */
    public int getTransportAckSize() {
        return transportAckSize;
    }

    /** The user the node names for the trigger's services, or null. */
    public String getExecuteUser() {
        return executeUser;
    }

    public boolean isProcessingSuspended() {
        return processingSuspended;
    }

    public void setProcessingSuspended(boolean suspended) {
        processingSuspended = suspended;
    }

    /** The principals the trigger's sessions sign in with beside the alias's user: none are set. */
    public String[] getAdditionalPrincipals(ConnectionAlias alias) {
        return null;
    }

    public void setLastError(Throwable error, ErrorType type) {
        lastError = error;
        lastErrorType = type;
    }

    public Throwable getLastError() {
        return lastError;
    }

    public ConnectionAlias getConnectionAlias() {
        return connectionAlias;
    }

    /** Starts consuming through the messaging-realm alias. */
    public synchronized void startTrigger(UMConnectionAlias alias,
            ControlledTriggerSvcThreadPool pool) throws Exception {
        if (listener != null) {
            return;
        }
        connectionAlias = alias;
        UMListener l =
                new UMListener(alias, this, pool);
        l.start();
        listener = l;
    }

    /** Stops consuming; with deleteSubscription the trigger's subscription on the provider goes too. */
    public void stopTrigger(boolean deleteSubscription) {
        AbstractListener<?> l;
        synchronized (this) {
            l = listener;
            listener = null;
        }
        if (l != null) {
            l.stop(5000);
            if (deleteSubscription) {
                l.unsubscribe();
            }
        }
    }

    public synchronized boolean hasConsumer() {
        return listener != null;
    }

    /** The consumer of the started trigger, or null. */
    synchronized AbstractListener<?> getListener() {
        return listener;
    }

    private boolean deliveryEnabled = true;

    /** Whether the provider delivers the trigger's documents to it. */
    public boolean getDeliveryEnabled() {
        return deliveryEnabled;
    }

    public void setDeliveryEnabled(boolean enabled) {
        deliveryEnabled = enabled;
    }

    public ProcessingState getProcessingState() {
        return new ProcessingState(deliveryEnabled, getExecuteEnabled());
    }

    /**
     * Makes the trigger's run-time control known (TriggerFacade), puts the trigger back in the
     * namespace if it was taken out, and subscribes it to the
     * document types of its conditions: on the default messaging alias when that is a connected
     * messaging realm, else through its Broker client.
     */
    public void register() throws CommException {
        TriggerFacade.register(getName());
        com.wm.app.b2b.server.ns.Namespace ns = com.wm.app.b2b.server.ns.Namespace.current();
        if (ns.getNode(getNSName()) == null) {
            ns.putNode(this);
        }
        RuntimeConfiguration rc =
                DispatchFacade.getRuntimeConfiguration();
        ConnectionAlias alias = null;
        try {
            alias = rc == null ? null : rc.getDefaultConnectionAlias();
        } catch (MessagingSubsystemException e) {
            // no default alias: the Broker client subscribes
        }
        if (alias instanceof UMConnectionAlias && alias.isConnected()) {
            try {
                startTrigger((UMConnectionAlias) alias,
                        ControlledTriggerSvcThreadPool.getInstance());
            } catch (CommException e) {
                throw e;
            } catch (Exception e) {
                throw new CommException(e);
            }
            return;
        }
        BrokerTransportFactory btf =
                (BrokerTransportFactory)
                CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
        BrokerBaseTransport t = btf.getTransport(btf.resolveTriggerName(getNSName()));
        for (int i = 0; conditions != null && i < conditions.length; i++) {
            for (MessageTypeFilterPair pair : conditions[i].getMessageTypeFilterPairs()) {
                t.addSubscription(NSName.create(pair.getMessageType()));
            }
        }
    }

    /** Stops consuming, closes the trigger's Broker client, forgets its run-time control and takes it out of the namespace. */
    @Override
    public boolean unregister() {
        stopTrigger(false);
        BrokerTransportFactory btf =
                (BrokerTransportFactory)
                CommsFactory.getFactory("BROKERTRANSPORTFACTORY");
        if (getNSName() != null) {
            btf.removeTransport(btf.resolveTriggerName(getNSName()));
            TriggerFacade.unregister(getName());
        }
        return super.unregister();
    }
}
