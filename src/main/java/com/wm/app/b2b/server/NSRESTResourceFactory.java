/*
 * Builds an NSRESTResource for the package and name, fills it from the definition and returns it;
 * returns null only when there is no definition.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Makes the NSRESTResource of a node definition, in the package and under the name
 * it was found.
 */
public class NSRESTResourceFactory implements NodeFactory {
	@Override
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
		if (nodeDef == null)
			return null;
		NSRESTResource node = new NSRESTResource(Namespace.current(), pkg, name);
		node.setFromData(nodeDef);
		// Set after setFromData, so these values hold whatever the definition contains.
		node.setPackage(pkg);
		node.setNSName(name);
		return node;
	}
}
