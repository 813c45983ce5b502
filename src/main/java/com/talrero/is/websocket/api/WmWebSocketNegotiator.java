package com.talrero.is.websocket.api;

import org.eclipse.jetty.websocket.core.server.WebSocketNegotiator;

/**
 * Accepts a WebSocket upgrade request of an endpoint and makes the frame handler of the new
 * session.
 */
public interface WmWebSocketNegotiator extends WebSocketNegotiator {
}
