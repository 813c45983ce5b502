/*
 * Builds a REST descriptor from a node definition in the current namespace and sets its package
 * and name; returns null when the definition is missing or NSRESTDescriptor.create gives nothing.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRESTDescriptor;
import com.wm.lang.ns.RESTDescriptor;
import com.wm.util.Values;

/**
 * Makes the REST descriptor (of the kind its subtype names) of a node
 * definition, in the package and under the name it was found.
 */
public class NSRESTDescriptorFactory implements NodeFactory {
	@Override
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
		if (nodeDef == null)
			return null;
		RESTDescriptor node = NSRESTDescriptor.create(Namespace.current(), nodeDef);
		if (node == null)
			return null;
		node.setPackage(pkg);
		node.setNSName(name);
		return node;
	}
}
