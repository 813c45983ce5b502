/*
 * Picks the trigger class from the definition's trigger_type string and returns the trigger bound
 * to its package and name. Streaming triggers take the definition in their constructor. JMS and
 * broker triggers are built empty and then filled with setFromData before being bound. Any other
 * type, including a missing one, is logged and yields null.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.jms.consumer.JMSTrigger;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.streaming.consumer.Trigger;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

/**
 * Makes the trigger of a node definition, by its trigger_type: streaming, JMS (a standard JMS
 * trigger) or broker/local triggers.
 */
public class TriggerFactory implements NodeFactory {
	@Override
	public NSNode createFromNodeDef(Package pkg, NSName name, Values nodeDef) {
		if (nodeDef == null)
			return null;
		String type = nodeDef.getString("trigger_type");
		if ("streaming-trigger".equals(type)) {
			Trigger trigger = new Trigger(Namespace.current(), nodeDef);
			trigger.setPackage(pkg);
			trigger.setNSName(name);
			return trigger;
		}
		NSNode trigger = null;
		if ("jms-trigger".equals(type)) {
			trigger = new JMSTrigger(Namespace.current(),
					JMSTrigger.TYPE_STANDARD);
		} else if ("broker-trigger".equals(type)) {
			trigger = new com.wm.app.b2b.server.dispatcher.trigger.Trigger(Namespace.current());
		}
		if (trigger != null) {
			trigger.setFromData(nodeDef);
			trigger.setPackage(pkg);
			trigger.setNSName(name);
			return trigger;
		}
		// Reached only when trigger_type matched none of the three known values.
		JournalLogger.logError(10, 28, type, name.toString());
		return null;
	}
}
