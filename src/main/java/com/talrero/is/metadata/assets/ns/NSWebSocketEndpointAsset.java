/*
 * Wraps a WebSocket endpoint node as an asset and resolves the services it references into service
 * assets. Each constructor delegates to the matching base constructor, and all but the name-only
 * one keep the endpoint node for getServices.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetType;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSWebSocketEndpoint;

import java.util.ArrayList;
import java.util.List;

/**
 * provide navigation through a WebSocket endpoint to services
 * 
 */

public class NSWebSocketEndpointAsset extends NSNodeAsset {

    /**
     * Stays null when the asset is built from a name alone, so getServices then returns an empty
     * list.
     */
    NSWebSocketEndpoint webSocketEndpoint;

    public NSWebSocketEndpointAsset(NSWebSocketEndpoint node,
	    Package pkg) {
	super(node, pkg);
	webSocketEndpoint = node;
    }

    public NSWebSocketEndpointAsset(NSName nodeName, Package pkg) {
	super(nodeName, pkg);
    }

    public NSWebSocketEndpointAsset(NSWebSocketEndpoint node, Package pkg,
	    String name) {
	super(node, pkg, name);
	webSocketEndpoint = node;
    }

    public NSWebSocketEndpointAsset(NSWebSocketEndpoint node, Package pkg,
	    String name, String displayName) {
	super(node, pkg, name, displayName);
	webSocketEndpoint = node;
    }

    public NSWebSocketEndpointAsset(NSWebSocketEndpoint node, NSName nsName,
	    Package pkg, String name, String displayName) {
	super(node, nsName, pkg, name, displayName);
	webSocketEndpoint = node;
    }

    public List<NSServiceAsset> getServices() {
	List<NSServiceAsset> svcAssets = new ArrayList<NSServiceAsset>();
	if (webSocketEndpoint != null) {
	    // Each referenced service name becomes a name-only service asset with no package, added
	    // only when the list does not already contain an equal asset.
	    final NSReference[] svcs = NSWebSocketEndpoint
		    .getReferencedServices(webSocketEndpoint);
	    for (NSReference svc : svcs) {
		NSServiceAsset svcAsset = new NSServiceAsset(
			svc.getReference(), null);
		if (svcAsset != null && !svcAssets.contains(svcAsset)) {
		    svcAssets.add(svcAsset);
		}
	    }
	}
	return svcAssets;
    }

    @Override
    public AssetType getType() {
	return AssetType.WEBSOCKET_ENDPOINT;
    }
}
