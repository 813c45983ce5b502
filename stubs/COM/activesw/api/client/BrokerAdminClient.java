// Stand-in for the Broker client API (COM.activesw.api.client): an in-memory Broker in this JVM, an administration client of one Broker (by host and name): event types, their infosets and the client groups' publish and subscribe lists.
package COM.activesw.api.client;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BrokerAdminClient {

    /** A Broker's state. */
    private static final class Broker {
        final Map<String, BrokerAdminTypeDef> types = new HashMap<String, BrokerAdminTypeDef>();
        final Map<String, BrokerEvent> infosets = new HashMap<String, BrokerEvent>();
        final Map<String, String[]> canPublish = new HashMap<String, String[]>();
        final Map<String, String[]> canSubscribe = new HashMap<String, String[]>();
    }

    private static final Map<String, Broker> brokers = new ConcurrentHashMap<String, Broker>();

    private final Broker broker;
    private final String clientGroup;
    private boolean connected = true;

    public BrokerAdminClient(String brokerHost, String brokerName, String clientGroup) throws BrokerException {
        if (brokerHost == null || brokerHost.isEmpty()) {
            throw new BrokerException("no Broker host");
        }
        // Any host and Broker name are accepted in this stub, and the Broker is made in memory on
        // first use; the real client connects to a running Broker and throws when it cannot reach
        // it.
        this.broker = brokers.computeIfAbsent(brokerHost + "/" + brokerName, k -> new Broker());
        this.clientGroup = clientGroup;
    }

    public String getClientGroup() {
        return clientGroup;
    }

    public boolean isConnected() {
        return connected;
    }

    public void destroy() {
        // In this stub destroy only clears the flag, so later calls on this client still work; the
        // real client disconnects and refuses further calls.
        connected = false;
    }

    public BrokerAdminTypeDef getEventAdminTypeDef(String name) throws BrokerException {
        synchronized (broker) {
            BrokerAdminTypeDef def = broker.types.get(name);
            if (def == null) {
                throw new BrokerException("no event type " + name);
            }
            return def;
        }
    }

    public BrokerAdminTypeDef getEventTypeDef(String name) throws BrokerException {
        return getEventAdminTypeDef(name);
    }

    public void setEventAdminTypeDef(BrokerAdminTypeDef def) {
        synchronized (broker) {
            broker.types.put(def.getTypeName(), def);
        }
    }

    public void destroyEventType(String name, boolean force) throws BrokerException {
        synchronized (broker) {
            if (broker.types.remove(name) == null) {
                throw new BrokerException("no event type " + name);
            }
            broker.infosets.remove(name);
        }
    }

    public void setEventTypeInfoset(String typeName, String infosetName, BrokerEvent infoset) throws BrokerException {
        synchronized (broker) {
            getEventAdminTypeDef(typeName);
            broker.infosets.put(typeName + "/" + infosetName, infoset);
        }
    }

    public BrokerEvent getEventTypeInfoset(String typeName, String infosetName) throws BrokerException {
        synchronized (broker) {
            BrokerEvent e = broker.infosets.get(typeName + "/" + infosetName);
            if (e == null) {
                throw new BrokerException("no infoset " + infosetName + " of " + typeName);
            }
            return e;
        }
    }

    public String[] getClientGroupCanPublishList(String group) {
        synchronized (broker) {
            return broker.canPublish.getOrDefault(group, new String[0]).clone();
        }
    }

    public void setClientGroupCanPublishList(String group, String[] types) {
        synchronized (broker) {
            broker.canPublish.put(group, types.clone());
        }
    }

    public String[] getClientGroupCanSubscribeList(String group) {
        synchronized (broker) {
            return broker.canSubscribe.getOrDefault(group, new String[0]).clone();
        }
    }

    public void setClientGroupCanSubscribeList(String group, String[] types) {
        synchronized (broker) {
            broker.canSubscribe.put(group, types.clone());
        }
    }
}
