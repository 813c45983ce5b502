// Stand-in for the messaging realm's client API (com.pcbsys.nirvana.client): an in-memory realm in this JVM, a client's session with a realm (every realm URL names one realm held in memory).
package com.pcbsys.nirvana.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class nSession {

    /** The realms of this JVM by URL, each its channels by name. */
    private static final Map<String, Map<String, nChannel>> realms = new ConcurrentHashMap<String, Map<String, nChannel>>();

    private final nSessionAttributes attributes;
    private final String user;
    private final List<nAsyncExceptionListener> asyncListeners = new ArrayList<nAsyncExceptionListener>();
    private String[] additionalPrincipals;
    private volatile boolean connected;
    private boolean initialised;

    nSession(nSessionAttributes attributes, nReconnectHandler reconnectHandler, String user, String password) {
        this.attributes = attributes;
        this.user = user;
    }

    /** Connects to the realm. */
    public synchronized void init() throws nSecurityException, nRealmUnreachableException,
            nSessionNotConnectedException, nSessionAlreadyInitialisedException {
        if (initialised) {
            throw new nSessionAlreadyInitialisedException("session already initialised");
        }
        // In this stub, init never checks the user or password and never throws nSecurityException
        // or nRealmUnreachableException; the real init connects to the realm server and fails when
        // the server is unreachable or refuses the credentials.
        realms.computeIfAbsent(attributes.getRealm(), r -> new ConcurrentHashMap<String, nChannel>());
        initialised = true;
        connected = true;
    }

    public boolean isConnected() {
        return connected;
    }

    public void close() {
        connected = false;
    }

    public String getUser() {
        return user;
    }

    public void addAsyncExceptionListener(nAsyncExceptionListener listener) {
        // This stub only stores listeners and never calls them.
        asyncListeners.add(listener);
    }

    public void setAdditionalPrincipals(String[] principals) {
        additionalPrincipals = principals;
    }

    public String[] getAdditionalPrincipals() {
        return additionalPrincipals;
    }

    private Map<String, nChannel> channels() throws nSessionNotConnectedException {
        if (!connected) {
            throw new nSessionNotConnectedException("session not connected to " + attributes.getRealm());
        }
        return realms.get(attributes.getRealm());
    }

    /** The realm's channel of the name. */
    public nChannel findChannel(nChannelAttributes attributes) throws nChannelNotFoundException,
            nSessionNotConnectedException {
        nChannel channel = channels().get(attributes.getName());
        if (channel == null) {
            throw new nChannelNotFoundException("no channel " + attributes.getName());
        }
        return channel;
    }

    /** Makes the channel of the name on the realm, or returns the one there is. */
    public nChannel createChannel(nChannelAttributes attributes) throws nSessionNotConnectedException {
        return channels().computeIfAbsent(attributes.getName(), n -> new nChannel(attributes));
    }

    /** Deletes the channel and its named objects; subscribers of other sessions are told. */
    public void deleteChannel(nChannelAttributes attributes) throws nSessionNotConnectedException {
        nChannel channel = channels().remove(attributes.getName());
        if (channel != null) {
            channel.invalidate();
        }
    }
}
