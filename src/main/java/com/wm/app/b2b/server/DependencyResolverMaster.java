/*
 * A static registry of dependency resolvers keyed by a node type and subtype pair; every access
 * locks the class, so plugins can register while other threads look resolvers up.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.ns.DependencyResolver;

import java.util.HashMap;
import java.util.Map;

/**
 * The dependency resolvers that packages' plugins register, by node type and
 * subtype.
 */
public class DependencyResolverMaster {

	private static final Map<String, DependencyResolver> resolvers = new HashMap<String, DependencyResolver>();

	/**
	 * Joins the pair with a slash; for example, type "a" and subtype "b" give "a/b", and a null
	 * part appears as the text null.
	 */
	private static String key(String type, String subtype) {
		return type + "/" + subtype;
	}

	public static synchronized void registerResovler(String type, String subtype, DependencyResolver resolver) {
		// A second registration for the same pair replaces the first.
		resolvers.put(key(type, subtype), resolver);
	}

	public static synchronized boolean isResolverRegistered(String type, String subtype) {
		return resolvers.containsKey(key(type, subtype));
	}

	public static synchronized DependencyResolver getResolver(String type, String subtype) {
		// Returns null when no resolver is registered for the pair.
		return resolvers.get(key(type, subtype));
	}
}
