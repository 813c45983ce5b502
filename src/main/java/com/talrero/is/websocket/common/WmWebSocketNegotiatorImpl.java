package com.talrero.is.websocket.common;

import com.talrero.is.websocket.api.WmWebSocketListener;
import com.talrero.is.websocket.api.WmWebSocketNegotiator;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.auth.AuthnResult;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

import javax.security.auth.login.LoginException;

import org.eclipse.jetty.http.HttpHeader;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.core.FrameHandler;
import org.eclipse.jetty.websocket.core.server.ServerUpgradeRequest;
import org.eclipse.jetty.websocket.core.server.ServerUpgradeResponse;

/**
 * Accepts the upgrades to the endpoint: a request with basic credentials opens a session of the
 * user they name (and is refused with 401 when they fail); every new session reports to the
 * endpoint's listener.
 */
public class WmWebSocketNegotiatorImpl implements WmWebSocketNegotiator {

    private final WmWebSocketListener listener;

    public WmWebSocketNegotiatorImpl(WmWebSocketListener listener) {
        this.listener = listener;
    }

    public FrameHandler negotiate(ServerUpgradeRequest request, ServerUpgradeResponse response, Callback callback) {
        String user = null;
        String auth = request.getHeaders().get(HttpHeader.AUTHORIZATION);
        if (auth != null && auth.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String[] cred = new String(Base64.getDecoder().decode(auth.substring(6).trim()), StandardCharsets.UTF_8).split(":", 2);
                AuthnResult result = UserManager.authenticateUser(cred[0], cred.length > 1 ? cred[1] : null);
                user = result == null ? null : result.getAuthenticatedUser().getName();
            } catch (LoginException | IllegalArgumentException e) {
                user = null;
            }
            if (user == null) {
                Response.writeError(request, response, callback, 401);
                return null;
            }
        }
        WmWebSocketSessionImpl session = new WmWebSocketSessionImpl(listener);
        session.put("$$$USER$$$", user);
        return session;
    }
}
