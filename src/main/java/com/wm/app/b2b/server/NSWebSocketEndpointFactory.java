/*
 * Builds an NSWebSocketEndpoint from a node definition in the current namespace and sets its
 * package and name; returns null when the definition is missing or no endpoint results.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSWebSocketEndpoint;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Makes the NSWebSocketEndpoint of a node definition, in the package and under the name
 * it was found.
 */
public class NSWebSocketEndpointFactory implements NodeFactory {
	@Override
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
		if (nodeDef == null)
			return null;
		NSWebSocketEndpoint node = NSWebSocketEndpoint.create(Namespace.current(), nodeDef);
		if (node == null)
			return null;
		node.setPackage(pkg);
		node.setNSName(name);
		return node;
	}
}
