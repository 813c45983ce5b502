/*
 * Builds a web service descriptor node from its definition: records the node's path from the
 * package store, creates the descriptor in the current namespace, and binds it to the package and
 * name.
 */
package com.wm.app.b2b.server;

import com.talrero.is.msc.Features;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.Values;

public class NSWSDescriptorFactory implements NodeFactory {
	/**
	 * Factory method
	 */
	@Override
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
		if (nodeDef == null)
			return null;
		// Both entries are written into the caller's own definition map before create reads it.
		nodeDef.put("NSWSDescriptorFactory", "yes");
		String nsPath = pkg.getStore().getNodePath(name).getPath();
		nodeDef.put("nsPath", nsPath);
		NSWSDescriptor desc = NSWSDescriptor.create(Namespace.current(), nodeDef);
		desc.setPackage(pkg);
		desc.setNSName(name);
		// Addressing properties are applied only when the package manager is online and the
		// WebServices feature is available; otherwise the descriptor is returned as created.
		if (!PackageManager.isOffline() && Features.isAvailable("WebServices"))
		{
			// Set the addressing properties of the descriptor when loaded online
			WSStackDeploymentUtils.setAddressingProperties(desc);
		}
		return desc;

	}
}
