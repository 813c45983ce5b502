/*
 * Singleton forwarder that implements the same interface as the real manager. Every call passes
 * unchanged to the manager stored by setEndpointManager, so callers can hold the proxy before the
 * real manager exists. Calls made before a manager is set fail at once with IllegalStateException
 * rather than a NullPointerException deeper in.
 */
package com.talrero.is.client;

import com.wm.lang.ns.NSWebSocketEndpoint;

/**
 * Hands the calls of the server's code (package loading, ...) to the WebSocket endpoint manager
 * the server installs at start.
 */
public class WebSocketServerEndpointManagerProxy implements IWebSocketServerEndpointManager {

    private static final WebSocketServerEndpointManagerProxy instance = new WebSocketServerEndpointManagerProxy();

    private volatile IWebSocketServerEndpointManager endpointManager;

    public static WebSocketServerEndpointManagerProxy getInstance() {
        return instance;
    }

    public void setEndpointManager(IWebSocketServerEndpointManager endpointManager) {
        this.endpointManager = endpointManager;
    }

    private IWebSocketServerEndpointManager manager() {
        // Reads the volatile field once into a local, so the null check and the forwarded call use
        // the same manager even if it is replaced at the same moment.
        IWebSocketServerEndpointManager m = endpointManager;
        if (m == null) {
            throw new IllegalStateException("The WebSocket endpoint manager is not initialized");
        }
        return m;
    }

    public void register(NSWebSocketEndpoint webSocketEndpoint) {
        manager().register(webSocketEndpoint);
    }

    public void unregister(NSWebSocketEndpoint webSocketEndpoint) {
        manager().unregister(webSocketEndpoint);
    }

    public boolean isValidURI(String path, NSWebSocketEndpoint.Behaviour behaviour) {
        return manager().isValidURI(path, behaviour);
    }

    public boolean isDuplicateURI(String path) {
        return manager().isDuplicateURI(path);
    }

    public NSWebSocketEndpoint getNSWebSocketEndpoint(String uri) {
        return manager().getNSWebSocketEndpoint(uri);
    }
}
