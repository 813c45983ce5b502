/*
 * Passes a rename to the OpenAPI provider descriptor and returns whether the descriptor changed.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.openapi.NSProviderDescriptor;

/**
 * Renames the nodes an OpenAPI provider descriptor refers to.
 */
public class NSProviderDescriptorRef {

	static boolean changeReferences(NSProviderDescriptor desc, NSName oldName, NSName newName) {
		return desc.nodeChanged(oldName, newName);
	}
}
