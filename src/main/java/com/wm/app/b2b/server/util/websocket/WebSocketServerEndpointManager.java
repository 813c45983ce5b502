/*
 * Manages server WebSocket endpoints and exposes them through a proxy, since init hands the single
 * instance to the proxy. register wires a listener, a negotiator and an endpoint object for the
 * URI with the factory's endpoint manager. It also records the URI as a template in local path
 * mappings, and unregister undoes both steps. getNSWebSocketEndpoint matches an incoming URI
 * against those templates, while the URI checks delegate to the factory's manager.
 */
package com.wm.app.b2b.server.util.websocket;

import com.talrero.is.client.IWebSocketServerEndpointManager;
import com.talrero.is.client.WebSocketServerEndpointManagerProxy;
import com.talrero.is.websocket.api.WmWebSocketEndpoint;
import com.talrero.is.websocket.api.WmWebSocketEndpointManager;
import com.talrero.is.websocket.api.WmWebSocketNegotiator;
import com.talrero.is.websocket.common.WmWebSocketEndpointImpl;
import com.talrero.is.websocket.common.WmWebSocketFactory;
import com.talrero.is.websocket.common.WmWebSocketNegotiatorImpl;
import com.wm.lang.ns.NSWebSocketEndpoint;

import org.eclipse.jetty.http.pathmap.MatchedResource;
import org.eclipse.jetty.http.pathmap.PathMappings;
import org.eclipse.jetty.http.pathmap.UriTemplatePathSpec;

public class WebSocketServerEndpointManager implements IWebSocketServerEndpointManager {
	/**
	 * Created once when the class loads, so init and every caller share the same path mappings.
	 */
	private final static WebSocketServerEndpointManager instance = new WebSocketServerEndpointManager();
	/**
	 * Keyed by URI-template specs, so an endpoint registered as "/chat/{room}" is found for
	 * "/chat/lobby".
	 */
	private final PathMappings<NSWebSocketEndpoint> pathMappings = new PathMappings<>();

	public static void init() {
		WebSocketServerEndpointManagerProxy.getInstance().setEndpointManager(instance);
	}

	@Override
	public void register(NSWebSocketEndpoint webSocketEndpoint) {
		// Any behaviour other than Server throws IllegalArgumentException before anything is
		// registered.
		if (NSWebSocketEndpoint.Behaviour.Server.equals(webSocketEndpoint.getBehaviour())) {
			WebSocketServerEndpointListener listener = new WebSocketServerEndpointListener(webSocketEndpoint);
			WmWebSocketNegotiator negotiator = new WmWebSocketNegotiatorImpl(listener);
			WmWebSocketEndpoint endpoint = new WmWebSocketEndpointImpl(negotiator, listener);
			WmWebSocketEndpointManager manager = WmWebSocketFactory.getWebSocketEndPointManager();
			manager.registerServerEndPoint(webSocketEndpoint.getUri(), endpoint);
			UriTemplatePathSpec pathSpec = new UriTemplatePathSpec(webSocketEndpoint.getUri());
			pathMappings.put(pathSpec, webSocketEndpoint);
		} else {
			throw new IllegalArgumentException(
					"Registration unsupported for endpoint type: " + webSocketEndpoint.getBehaviour());
		}
	}

	@Override
	public void unregister(NSWebSocketEndpoint webSocketEndpoint) {
		WmWebSocketEndpointManager manager = WmWebSocketFactory.getWebSocketEndPointManager();
		manager.unregisterServerEndPoint(webSocketEndpoint.getUri());
		// A new spec built from the same URI is used to remove the mapping that register added.
		UriTemplatePathSpec pathSpec = new UriTemplatePathSpec(webSocketEndpoint.getUri());
		pathMappings.remove(pathSpec);
	}

	@Override
	public boolean isValidURI(String path, NSWebSocketEndpoint.Behaviour behaviour) {
		WmWebSocketEndpointManager manager = WmWebSocketFactory.getWebSocketEndPointManager();
		return manager.isValidURI(path, behaviour);
	}

	@Override
	public boolean isDuplicateURI(String path) {
		WmWebSocketEndpointManager manager = WmWebSocketFactory.getWebSocketEndPointManager();
		return manager.isDuplicateURI(path);
	}

	@Override
	public NSWebSocketEndpoint getNSWebSocketEndpoint(String uri) {
		NSWebSocketEndpoint endpoint = null;
		if (pathMappings != null) {
			// getMatched returns null when no registered template matches, and in that case this
			// method returns null.
			MatchedResource<NSWebSocketEndpoint> match = pathMappings.getMatched(uri);
			if (match != null) {
				endpoint = match.getResource();
			}
		}
		return endpoint;
	}

}
