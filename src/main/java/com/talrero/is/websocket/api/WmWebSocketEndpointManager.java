/*
 * Registry contract for served WebSocket endpoints. Endpoints are added and removed by URI
 * template, and a template can be checked for form and duplication before registration. upgrade
 * routes an incoming Jetty request to the endpoint whose template matches its path.
 */
package com.talrero.is.websocket.api;

import com.wm.lang.ns.NSWebSocketEndpoint;

import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;

/**
 * The served WebSocket endpoints by URI template.
 */
public interface WmWebSocketEndpointManager {

    void registerServerEndPoint(String uri, WmWebSocketEndpoint endpoint);

    void unregisterServerEndPoint(String uri);

    /** Whether the path is a URI template an endpoint of the behaviour can take. */
    boolean isValidURI(String path, NSWebSocketEndpoint.Behaviour behaviour);

    /** Whether an endpoint is already served at the URI template. */
    boolean isDuplicateURI(String path);

    /** Upgrades the request to a session of the endpoint its path matches; false when none does. */
    boolean upgrade(Request request, Response response, Callback callback);
}
