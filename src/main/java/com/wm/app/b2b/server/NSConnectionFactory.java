/*
 * Builds a connection data node from a stored definition, binding it to the current namespace, the
 * owning package and the given name; a null definition yields null instead of a node.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.jms.ConnectionDataNode;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

public class NSConnectionFactory implements NodeFactory {

	/**
	 * Factory method
	 */
	@Override
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
		if (nodeDef == null)
			return null;
		Namespace ns = Namespace.current();
		ConnectionDataNode nsNode = ConnectionDataNode.create(ns, nodeDef);
		nsNode.setPackage(pkg);
		// Associates the node to the provided name
		nsNode.setNSName(name);
		return nsNode;
	}

}
