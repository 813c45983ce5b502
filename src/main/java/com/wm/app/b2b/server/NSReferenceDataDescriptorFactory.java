/*
 * Creates a reference data descriptor node from its definition values; a null name or definition
 * gives null.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.referenceData.NSReferenceDataDescriptor;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.Values;

/**
 * Factory method for {@link NSReferenceDataDescriptor}s.
 */
public class NSReferenceDataDescriptorFactory implements NodeFactory {
	/**
	 * Factory method.
	 *
	 */
	@Override
	public NSNode createFromNodeDef(Package pkg, NSName nsName, Values referenceDataDescriptorDefinition) {
		if (nsName == null)
			return null;
		if (referenceDataDescriptorDefinition == null)
			return null;

		// Any exception from the constructor is logged through the server and turned into a null
		// result.
		try {
			return new NSReferenceDataDescriptor(pkg, nsName, referenceDataDescriptorDefinition);
		} catch (Exception e) {
			Server.logError(e);
			return null;
		}
	}

} // NSReferenceDataDescriptorFactory
