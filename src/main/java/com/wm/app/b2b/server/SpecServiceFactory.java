/*
 * Builds a SpecService node for a package from its stored node definition, and returns null when
 * there is no definition.
 */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Makes the SpecService of a node definition.
 */
public class SpecServiceFactory implements NodeFactory {
	@Override
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
		if (nodeDef == null)
			return null;
		return SpecService.create(pkg, name, nodeDef);
	}
}
