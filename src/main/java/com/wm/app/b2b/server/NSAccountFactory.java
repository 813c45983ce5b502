/*
 * Builds an account namespace node from a stored definition, binding it to the current namespace,
 * the given package and name; a null definition yields null.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSAccount;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

public class NSAccountFactory implements NodeFactory {
	
	/**
	 * Factory method
	 */
	@Override
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
		if (nodeDef == null)
			return null;
		Namespace ns = Namespace.current();
		NSAccount nsNode = NSAccount.create(ns, nodeDef);
		nsNode.setPackage(pkg);
		// Associates the node to the provided name
		nsNode.setNSName(name);
		return nsNode;
	}
}
