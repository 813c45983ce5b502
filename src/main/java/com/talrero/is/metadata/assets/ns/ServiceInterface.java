/*
 * Abstract base for namespace nodes exposing a service interface, such as REST folders and web
 * service descriptors. It adds an optional origin URI and passes each constructor straight to
 * NSNodeAsset with the same arguments.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetType;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

public abstract class ServiceInterface  extends NSNodeAsset {

	public ServiceInterface(NSNode node, com.wm.app.b2b.server.Package pkg) {
		super(node, pkg);
	}

	public ServiceInterface(NSNode node, com.wm.app.b2b.server.Package pkg, String name) {
		super(node, pkg, name);
	}

	public ServiceInterface(NSNode node, com.wm.app.b2b.server.Package pkg, String name, String displayName) {
		super(node, pkg, name, displayName);
	}

	public ServiceInterface(NSName nodeName, com.wm.app.b2b.server.Package pkg) {
		super(nodeName, pkg);
	}

	public ServiceInterface(NSNode node, NSName nsName, com.wm.app.b2b.server.Package pkg, String name, String displayName) {
		super(node, nsName, pkg, name, displayName);
	}
	
	/**
	 * @return URI of origin or null
	 */
	public abstract String getOriginURI();

	/**
	 * Redeclared abstract so that each concrete subclass must report its own asset type instead of
	 * inheriting one.
	 */
	@Override
	public abstract AssetType getType();
		

}
