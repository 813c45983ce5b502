/*
 * Creates one WmWebSocketEndpointManagerImpl when the class loads and returns it to every caller,
 * so all registrations share one table.
 */
package com.talrero.is.websocket.common;

import com.talrero.is.websocket.api.WmWebSocketEndpointManager;

/**
 * The server's one WebSocket endpoint manager.
 */
public class WmWebSocketFactory {

    private static final WmWebSocketEndpointManagerImpl manager = new WmWebSocketEndpointManagerImpl();

    private WmWebSocketFactory() {
    }

    public static WmWebSocketEndpointManager getWebSocketEndPointManager() {
        return manager;
    }
}
