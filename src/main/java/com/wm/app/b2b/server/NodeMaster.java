/*
 * Keeps a static map from node type to NodeFactory, plus a second map recording which package
 * registered each type. Registering without a package clears any owner, so the factory survives
 * package unloads. Registering with a package records that package, and unregisterFactory later
 * removes every factory the package owns. All access is synchronized on the class.
 */
package com.wm.app.b2b.server;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The node factories by node type (the svc_type or node_type of a node
 * definition). Factories that a package's plugins register are dropped again
 * when the package unloads.
 */
public class NodeMaster {

	private static final Map<String, NodeFactory> factories = new HashMap<String, NodeFactory>();
	private static final Map<String, String> owners = new HashMap<String, String>();

	static {
		// a folder's node.ndf makes no node: the namespace makes the folders of the nodes in them
		factories.put("interface", (pkg, name, nodeDef) -> null);
	}

	public static synchronized void registerFactory(String type, NodeFactory factory) {
		factories.put(type, factory);
		// Clearing the owner stops a later unload of the previous owning package from removing
		// this factory.
		owners.remove(type);
	}

	public static synchronized void registerFactory(String type, NodeFactory factory, String pkgName) {
		factories.put(type, factory);
		// Registering the same type again from another package moves ownership to that package.
		owners.put(type, pkgName);
	}

	public static synchronized NodeFactory getFactory(String type) {
		// A null type yields null without asking the map.
		return type == null ? null : factories.get(type);
	}

	public static synchronized boolean isFactoryRegistered(String type) {
		return factories.containsKey(type);
	}

	/** Drops every factory registered by the package. */
	public static synchronized void unregisterFactory(String pkgName) {
		// Removes through the iterator, so entries leave owners safely during the loop, and the
		// matching factories leave factories.
		for (Iterator<Map.Entry<String, String>> it = owners.entrySet().iterator(); it.hasNext();) {
			Map.Entry<String, String> e = it.next();
			if (e.getValue().equals(pkgName)) {
				factories.remove(e.getKey());
				it.remove();
			}
		}
	}
}
