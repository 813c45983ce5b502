/*
 * Builds one kind of namespace node from a package, a name and a node definition; a null result
 * means no node.
 */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Makes the namespace node of one node type from its node definition (the
 * decoded node.ndf of a package's ns folder).
 */
public interface NodeFactory {
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef);
}
