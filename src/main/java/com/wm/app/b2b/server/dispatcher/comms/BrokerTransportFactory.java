package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.security.WmSecureString;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The transport to the Broker: the settings of its default endpoint (dispatch.cnf,
 * BROKERTRANSPORTFACTORY/ENDPOINTS/DEFAULT_ENDPOINT) and whether it is connected.
 */
public class BrokerTransportFactory extends CommsFactory {

    private volatile boolean connected;
    private volatile String lastError;

    /** The settings of the default endpoint, as last saved. */
    private IData endpoint() {
        IData props = Configurator.getTransportProps();
        IData factory = props == null ? null : child(props, BROKER_TRANSPORT_FACTORY);
        IData endpoints = factory == null ? null : child(factory, "ENDPOINTS");
        return endpoints == null ? null : child(endpoints, "DEFAULT_ENDPOINT");
    }

    private static IData child(IData parent, String key) {
        IDataCursor c = parent.getCursor();
        IData v = IDataUtil.getIData(c, key);
        c.destroy();
        return v;
    }

    private String get(String key) {
        IData ep = endpoint();
        if (ep == null) {
            return null;
        }
        IDataCursor c = ep.getCursor();
        String v = IDataUtil.getString(c, key);
        c.destroy();
        return v;
    }

    public boolean isConnected() {
        return connected;
    }

    /** Set as the Broker administration connection opens or can no longer be opened. */
    public void setConnected(boolean connected) {
        this.connected = connected;
    }

    public String getBrokerHost() { return get("brokerHost"); }
    public String getBrokerName() { return get("brokerName"); }
    public String getBrokerUser() { return get("brokerUser"); }
    public String getBrokerPassword() { return getBrokerPassword(false); }
    public String getClientGroup() { return get("clientGroupName"); }
    public String getClientAuth() { return get("clientAuth"); }
    public String getCertfile() { return get("certfile"); }
    public String getCertfileType() { return get("certfileType"); }
    public String getDname() { return get("dname"); }
    public String getPassword() { return getPassword(false); }
    public String getTruststore() { return get("truststore"); }
    public String getTruststoreType() { return get("truststoreType"); }

    /**
     * The stored Broker password; the settings on disk are read afresh when they changed since
     * the transport started.
     */
    public String getBrokerPassword(boolean fromDisk) {
        return storedPassword("brokerPassword", fromDisk);
    }

    /** The stored password of the client certificate. */
    public String getPassword(boolean fromDisk) {
        return storedPassword("password", fromDisk);
    }

    private String storedPassword(String field, boolean fromDisk) {
        if (fromDisk) {
            Configurator.reloadTransportProps();
        }
        String handle = get(field);
        if (handle == null) {
            return null;
        }
        try {
            WmSecureString pw = OutboundPasswordManager.retrievePassword(handle);
            return pw == null ? null : pw.toString();
        } catch (Exception e) {
            lastError = e.toString();
            return null;
        }
    }

    /** The last connection error, or null. */
    public String getLastError() {
        return lastError;
    }

    public void setLastError(String lastError) {
        this.lastError = lastError;
    }

    public boolean isEncrypted() {
        return Boolean.parseBoolean(get("isEncrypted"));
    }

    private final Map<String, BrokerBaseTransport> transports =
            new ConcurrentHashMap<String, BrokerBaseTransport>();

    /** The Broker client id of a trigger: the client prefix and the trigger's name. */
    public String resolveTriggerName(NSName triggerName) {
        IData props = Configurator.getTransportProps();
        IData factory = props == null ? null : child(props, BROKER_TRANSPORT_FACTORY);
        String prefix = null;
        if (factory != null) {
            IDataCursor c = factory.getCursor();
            prefix = IDataUtil.getString(c, "CLIENTPREFIX");
            c.destroy();
        }
        String name = triggerName.getFullName().replace('.', '_').replace(':', '_');
        return prefix == null || prefix.isEmpty() ? name : prefix + "_" + name;
    }

    /** The transport of a Broker client, made on first use. */
    public BrokerBaseTransport getTransport(String clientId) throws CommException {
        if (clientId == null) {
            throw new CommException("no Broker client id");
        }
        return transports.computeIfAbsent(clientId, BrokerBaseTransport::new);
    }

    /** Closes a Broker client's transport. */
    public void removeTransport(String clientId) {
        transports.remove(clientId);
    }
}
