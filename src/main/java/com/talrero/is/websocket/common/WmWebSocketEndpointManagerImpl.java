/*
 * Keeps two views of the same registrations. Jetty's WebSocketMappings matches request paths to
 * negotiators, and a map from each template string to its endpoint serves lookups by name.
 * Register and unregister change both under the object's lock. isDuplicateURI reads the concurrent
 * map and upgrade asks the mappings, both without taking that lock.
 */
package com.talrero.is.websocket.common;

import com.talrero.is.websocket.api.WmWebSocketEndpoint;
import com.talrero.is.websocket.api.WmWebSocketEndpointManager;
import com.wm.lang.ns.NSWebSocketEndpoint;

import java.net.URI;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.eclipse.jetty.http.pathmap.UriTemplatePathSpec;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.util.Callback;
import org.eclipse.jetty.websocket.core.server.WebSocketMappings;

/**
 * The served endpoints by URI template, and the upgrade of an HTTP request whose path matches one
 * of them to a WebSocket session of that endpoint.
 */
public class WmWebSocketEndpointManagerImpl implements WmWebSocketEndpointManager {

    private final WebSocketMappings mappings = new WebSocketMappings();
    private final Map<String, WmWebSocketEndpoint> endpoints = new ConcurrentHashMap<String, WmWebSocketEndpoint>();

    /** Serves the endpoint at the URI template, in place of one served there before. */
    public synchronized void registerServerEndPoint(String uri, WmWebSocketEndpoint endpoint) {
        UriTemplatePathSpec spec = new UriTemplatePathSpec(uri);
        // Removing first lets a template that is already mapped take the new negotiator instead of
        // keeping the old one.
        mappings.removeMapping(spec);
        mappings.addMapping(spec, endpoint.getNegotiator());
        endpoints.put(uri, endpoint);
    }

    public synchronized void unregisterServerEndPoint(String uri) {
        // An unknown template leaves the mappings untouched.
        if (endpoints.remove(uri) != null) {
            mappings.removeMapping(new UriTemplatePathSpec(uri));
        }
    }

    /**
     * A server endpoint takes a path template starting with "/"; a client endpoint a ws or wss
     * URI.
     */
    public boolean isValidURI(String path, NSWebSocketEndpoint.Behaviour behaviour) {
        if (path == null || path.isEmpty()) {
            return false;
        }
        try {
            if (NSWebSocketEndpoint.Behaviour.Client.equals(behaviour)) {
                String scheme = URI.create(path).getScheme();
                return "ws".equalsIgnoreCase(scheme) || "wss".equalsIgnoreCase(scheme);
            }
            // Building the spec is the check: UriTemplatePathSpec rejects a template it cannot
            // parse with IllegalArgumentException, for example one not starting with "/".
            new UriTemplatePathSpec(path);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    public boolean isDuplicateURI(String path) {
        // This is an exact string match, so "/a" and "/a/" count as different templates.
        return path != null && endpoints.containsKey(path);
    }

    /**
     * Upgrades the request to a session of the endpoint its path matches; false when none does.
     */
    public boolean upgrade(Request request, Response response, Callback callback) {
        return mappings.upgrade(request, response, callback, null);
    }
}
