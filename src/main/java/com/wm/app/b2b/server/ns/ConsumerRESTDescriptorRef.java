/*
 * Passes a rename to the REST consumer descriptor itself and returns the descriptor's answer on
 * whether anything in it changed.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTConsumerDescriptor;

/**
 * Renames the nodes a REST consumer descriptor refers to.
 */
public class ConsumerRESTDescriptorRef {

	static boolean changeReferences(NSRESTConsumerDescriptor desc, NSName oldName, NSName newName) {
		return desc.nodeChanged(oldName, newName);
	}
}
