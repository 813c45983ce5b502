/*
 * Abstract base for routing-rule assets built from a namespace node or name. Each constructor only
 * passes its arguments on to NSNodeAsset. Subclasses supply three lists of related assets: what
 * the rule triggers, what it subscribes to and its connections.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.assets.Asset;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;

public abstract class RoutingRuleAsset extends NSNodeAsset {

	public RoutingRuleAsset(NSNode node, com.wm.app.b2b.server.Package pkg) {
		super(node, pkg);
	}

	public RoutingRuleAsset(NSNode node, com.wm.app.b2b.server.Package pkg, String name) {
		super(node, pkg, name);
	}

	public RoutingRuleAsset(NSNode node, com.wm.app.b2b.server.Package pkg, String name, String displayName) {
		super(node, pkg, name, displayName);
	}

	public RoutingRuleAsset(NSName nodeName, com.wm.app.b2b.server.Package pkg) {
		super(nodeName, pkg);
	}

	public RoutingRuleAsset(NSNode node, NSName nsName, com.wm.app.b2b.server.Package pkg, String name, String displayName) {
		super(node, nsName, pkg, name, displayName);
	}

	public abstract ArrayList<Asset> getTriggersAssets();
	
	public abstract ArrayList<Asset> getSubscribesToAssets();
	
	public abstract ArrayList<Asset> getConnectionsAssets();
	
	
	
}
