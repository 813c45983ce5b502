/*
 * Declares the endpoint registry contract. Nodes are added and removed with register and
 * unregister, and URI paths are checked for validity against a behaviour and for duplicates.
 */
package com.talrero.is.client;

import com.wm.lang.ns.NSWebSocketEndpoint;

/**
 * The server's WebSocket server endpoints: registration of endpoint nodes and the URI checks the
 * endpoint editor makes.
 */
public interface IWebSocketServerEndpointManager {

    void register(NSWebSocketEndpoint webSocketEndpoint);

    void unregister(NSWebSocketEndpoint webSocketEndpoint);

    boolean isValidURI(String path, NSWebSocketEndpoint.Behaviour behaviour);

    boolean isDuplicateURI(String path);

    /** The endpoint node whose URI template matches the request URI, or null. */
    NSWebSocketEndpoint getNSWebSocketEndpoint(String uri);
}
