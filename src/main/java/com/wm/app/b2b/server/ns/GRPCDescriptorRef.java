/*
 * Returns a gRPC descriptor's own dependency list, with null turned into REFERENCE_NONE so callers
 * always get an array. Renames are passed to the node's nodeChanged.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSGRPCDescriptor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSReference;

/**
 * The nodes a gRPC descriptor refers to, and renaming them.
 */
public class GRPCDescriptorRef {

	static NSReference[] getDependencies(NSGRPCDescriptor desc) {
		NSReference[] refs = desc.getDependencies();
		return refs == null ? NSReference.REFERENCE_NONE : refs;
	}

	static boolean changeReferences(NSNode node, String[] paths, NSName oldName, NSName newName) {
		return node.nodeChanged(oldName, newName);
	}
}
