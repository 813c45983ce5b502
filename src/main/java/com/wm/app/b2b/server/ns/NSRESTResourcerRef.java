/*
 * Passes a rename to the REST resource itself and returns whether the resource changed.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTResource;

/**
 * Renames the nodes a REST resource refers to.
 */
public class NSRESTResourcerRef {

	static boolean changeReferences(NSRESTResource resource, NSName oldName, NSName newName) {
		return resource.nodeChanged(oldName, newName);
	}
}
