/*
 * Jetty calls this for each accepted upgrade. It makes a fresh WmWebSocketSessionImpl that is both
 * the session listeners see and the frame handler Jetty drives.
 */
package com.talrero.is.websocket.common;

import com.talrero.is.websocket.api.WmWebSocketListener;
import com.talrero.is.websocket.api.WmWebSocketNegotiator;
import com.wm.app.b2b.server.InvokeState;

import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.core.FrameHandler;
import org.eclipse.jetty.websocket.core.server.ServerUpgradeRequest;
import org.eclipse.jetty.websocket.core.server.ServerUpgradeResponse;

/**
 * Accepts the upgrades to the endpoint: each new session runs its events under the invoke state
 * that the port gave its request (its session and authenticated user) and reports them to the
 * endpoint's listener.
 */
public class WmWebSocketNegotiatorImpl implements WmWebSocketNegotiator {

    private final WmWebSocketListener listener;

    public WmWebSocketNegotiatorImpl(WmWebSocketListener listener) {
        this.listener = listener;
    }

    public FrameHandler negotiate(ServerUpgradeRequest request, ServerUpgradeResponse response, Callback callback) {
        // The request must carry the InvokeState stored under this class-name key before the
        // upgrade, since its user is read next.
        InvokeState state = (InvokeState) request.getAttribute(InvokeState.class.getName());
        WmWebSocketSessionImpl session = new WmWebSocketSessionImpl(listener, state);
        // Stored before returning, so getUser already answers when the listener's onOpen runs.
        session.put("$$$USER$$$", state.getUser().getName());
        return session;
    }
}
