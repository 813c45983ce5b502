/*
 * Pairs what accepts an endpoint's upgrades with what handles its sessions' events.
 */
package com.talrero.is.websocket.api;

/**
 * A served WebSocket endpoint: the negotiator of its upgrades and the listener of its sessions.
 */
public interface WmWebSocketEndpoint {

    WmWebSocketNegotiator getNegotiator();

    WmWebSocketListener getListener();
}
