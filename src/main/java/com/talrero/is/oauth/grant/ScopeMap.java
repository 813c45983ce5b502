/*
 * Provides a lazily created single instance for managing scope-to-resource mappings. removeScope
 * passes removal straight to the ConfigStore. validateNSName checks that a name resolves to a node
 * in the current Namespace and that the node has an accepted type code; otherwise it raises a
 * ServiceException whose messages come from OAuthErrorBundle.
 */
package com.talrero.is.oauth.grant;

import com.talrero.is.oauth.ConfigStore;
import com.talrero.is.resources.OAuthErrorBundle;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSNode;

import java.util.ListResourceBundle;

/**
 * Represents the mapping between scope and the resources (services, folders and packages).
 * 
 */
public class ScopeMap {
	private static ScopeMap instance;
	private static Class<? extends ListResourceBundle> bundleClass = OAuthErrorBundle.class;
	
	private ScopeMap() {
		
	}
	
	public static ScopeMap getInstance() {
		if (instance == null) {
			instance = new ScopeMap();
		}
		
		return instance;
	}
	
	public void removeScope(String scopeName) throws ServiceException {
		ConfigStore.getInstance().removeScopeMapping(scopeName);
	}
	
	private void validateNSName(String nsName) throws ServiceException {
		Namespace ns = Namespace.current();
		NSNode node = ns.getNode(nsName);
    	
		// A name with no node in the current namespace fails with ISS.0010.9004, and the name is
		// passed as the message argument.
		if (node == null) {
    		throw new ServiceException(bundleClass, "ISS.0010.9004",
    		(String) null, nsName);
    	}
    	
		// Only these node types may be mapped to a scope
		int type = node.getNodeType();
		// Any other node type code fails with ISS.0010.9005, again citing the name.
		if (type != 1 && type != 2
    	        && type != 64) {
    		throw new ServiceException(bundleClass, "ISS.0010.9005",
    		(String) null, nsName);
    	}
	}		
}
