/*
 * Passes a rename straight to the trigger's nodeChanged and returns its answer, which is true when
 * the trigger changed.
 */
package com.wm.app.b2b.server.ns;

import com.wm.lang.ns.NSBrokerLocalTrigger;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.search.Item;

import java.util.Collection;

/**
 * Renames the services and document types a trigger refers to.
 */
public class TriggerRef {

	static boolean changeReferences(NSBrokerLocalTrigger trigger, String[] paths, NSName oldName, NSName newName,
			Collection<Item> items, String subPath) {
		return trigger.nodeChanged(oldName, newName);
	}
}
