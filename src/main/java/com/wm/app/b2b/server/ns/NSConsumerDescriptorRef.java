/*
 * Returns an OpenAPI consumer descriptor's own dependency list, with null turned into
 * REFERENCE_NONE so callers always get an array. Renames are passed to the descriptor's
 * nodeChanged.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.openapi.NSConsumerDescriptor;

/**
 * The nodes an OpenAPI consumer descriptor refers to, and renaming them.
 */
public class NSConsumerDescriptorRef {

	static NSReference[] getReferencedElements(NSConsumerDescriptor desc) {
		NSReference[] refs = desc.getDependencies();
		return refs == null ? NSReference.REFERENCE_NONE : refs;
	}

	static boolean changeReferences(NSConsumerDescriptor desc, NSName oldName, NSName newName) {
		return desc.nodeChanged(oldName, newName);
	}
}
