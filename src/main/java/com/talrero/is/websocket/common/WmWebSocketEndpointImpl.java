/*
 * Immutable holder that returns the negotiator and listener it was built with.
 * WmWebSocketEndpointManagerImpl maps the negotiator to a URI template when the endpoint is
 * registered. Both fields are final, so an endpoint never changes after construction.
 */
package com.talrero.is.websocket.common;

import com.talrero.is.websocket.api.WmWebSocketEndpoint;
import com.talrero.is.websocket.api.WmWebSocketListener;
import com.talrero.is.websocket.api.WmWebSocketNegotiator;

/**
 * A served endpoint: its negotiator and listener.
 */
public class WmWebSocketEndpointImpl implements WmWebSocketEndpoint {

    private final WmWebSocketNegotiator negotiator;
    private final WmWebSocketListener listener;

    public WmWebSocketEndpointImpl(WmWebSocketNegotiator negotiator, WmWebSocketListener listener) {
        this.negotiator = negotiator;
        this.listener = listener;
    }

    public WmWebSocketNegotiator getNegotiator() {
        return negotiator;
    }

    public WmWebSocketListener getListener() {
        return listener;
    }
}
