/*
 * Keeps a concurrent registry of descriptors keyed by full namespace name. Entries are added and
 * removed one at a time and read as a whole through getScopeDescriptors.
 */
package com.wm.app.b2b.server.auth;

import com.wm.app.b2b.server.ServiceException;
import com.wm.lang.ns.NSNode;

import java.util.Collection;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The REST and OpenAPI provider descriptors whose resources OAuth scopes can
 * name, by descriptor name, as their packages load.
 */
public class OauthScope {
	private static final Map<String, NSNode> descriptors = new ConcurrentHashMap<String, NSNode>();

	public static void addScopetoCache(NSNode descriptor) throws ServiceException {
		if (descriptor == null || descriptor.getNSName() == null) {
			throw new ServiceException("No descriptor to take OAuth scopes from");
		}
		// A descriptor with the same full name replaces the earlier one.
		descriptors.put(descriptor.getNSName().getFullName(), descriptor);
	}

	public static void removeScopeFromCache(String descriptorName) {
		descriptors.remove(descriptorName);
	}

	public static Collection<NSNode> getScopeDescriptors() {
		// Returns a live view of the map, not a copy. Iteration sees later changes weakly and does
		// not throw on concurrent updates.
		return descriptors.values();
	}
}
