/*
 * Keeps pending OpenID login requests so that the callback can find them. saveActiveRequest
 * serializes an OpenIDRequest under a fresh UUID and returns that id as the state value.
 * getActiveRequest fetches and removes the entry in one call, so each entry is used at most once.
 * Storage, including the time to live, is left to subclasses through put and remove.
 */
package com.talrero.is.oidc;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.ProtocolInfoIf;
import com.wm.app.b2b.server.ProtocolState;
import com.wm.app.b2b.server.Session;
import com.wm.util.text.UUID;

/**
 * The login requests sent to OpenID providers and not answered yet, by the state value the
 * provider hands back to the callback. An entry is read once.
 */
public abstract class IdProviderCache {

    protected static final String ACTIVE_REQUESTS_CACHE_NAME = "OpenIDActiveRequests";

    /** Seconds a user has to log in at the provider. */
    protected static int getTimeToLive() {
        // Read from the system property on every call; when it is absent or not a number, the
        // value is 600 seconds.
        return Integer.getInteger("watt.server.openid.request.timeout", 600);
    }

    /**
     * Keeps the requested resource with the current session and request method; returns the
     * state value naming it.
     */
    public String saveActiveRequest(String requestURI, String providerName) {
        // Outside an invocation there is no current state, so the session and protocol info are
        // both null.
        InvokeState state = InvokeState.getCurrentState();
        Session session = (state == null) ? null : state.getSession();
        ProtocolInfoIf proto = (state == null) ? null : state.getProtocolInfoIf();
        // The request method is 0 whenever the protocol info is not a ProtocolState.
        int method = (proto instanceof ProtocolState) ? ((ProtocolState) proto).getRequestType() : 0;
        String id = UUID.generate();
        // A missing session is stored as an empty session id, not null.
        put(id, new OpenIDRequest(providerName, requestURI, (session == null) ? "" : session.getSessionID(), method).toString());
        return id;
    }

    /** The request saved under the state value, which is then forgotten; null if none. */
    public OpenIDRequest getActiveRequest(String id) {
        // A null id returns null without touching the cache.
        String request = (id == null) ? null : remove(id);
        return (request == null) ? null : OpenIDRequest.fromString(request);
    }

    /**
     * Implementations store the serialized request under the id, subject to getTimeToLive.
     */
    protected abstract void put(String id, String request);

    /**
     * Implementations return the stored string and drop it, or null when there is none.
     */
    protected abstract String remove(String id);
}
