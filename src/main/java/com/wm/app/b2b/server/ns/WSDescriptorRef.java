/*
 * Reads and renames a web service descriptor's references through the descriptor's own methods.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSWSDescriptor;

/**
 * The nodes a web service descriptor refers to, and renaming them.
 */
public class WSDescriptorRef {

	public static NSReference[] getDependencies(NSWSDescriptor wsd) {
		NSReference[] refs = wsd.getDependencies();
		// A null from the descriptor becomes REFERENCE_NONE, so callers can loop over the result
		// without a null check.
		return refs == null ? NSReference.REFERENCE_NONE : refs;
	}

	static boolean changeReferences(NSWSDescriptor wsd, String[] paths, NSName oldName, NSName newName) {
		return wsd.nodeChanged(oldName, newName);
	}
}
