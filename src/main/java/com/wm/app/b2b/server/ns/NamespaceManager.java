package com.wm.app.b2b.server.ns;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.util.JournalLogger;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

/**
 * NamespaceManager manages namespace by workspace. Each workspace has a copy of packages 
 * information.
 *
 */
public class NamespaceManager {

	/**
	 * A map of workspace namespaces.  The key is the workspace id.
	 */
	private static Map<String, WorkspaceNamespace> workspaceNS = new ConcurrentSkipListMap<String, WorkspaceNamespace>();
	
	/**
	 * Return the current namespace. If multiple workspace mode is enabled, the namespace of the
	 * InvokeState's workspace is returned if that workspace exists, otherwise the root ns.
	 * If multiple workspace mode is not enabled, return the root ns.
	 */
	static Namespace getNamespace() {
		Namespace namespace = Namespace.ns;
		// Any workspace id other than _ROOT gets its own namespace, created the first time it is
		// used. An id that does not refer to an existing workspace falls back to the root
		// namespace and is never registered.
		if (Server.isMultiWorkspace && InvokeState.getCurrentState() != null) {
			String workspaceId = InvokeState.getCurrentState().getWorkspaceIdOrRoot();
			if (!"_ROOT".equals(workspaceId)) {
				// The check-then-put is repeated under a lock on the shared map, so concurrent
				// first use of a workspace registers a single namespace.
				WorkspaceNamespace wsNamespace = workspaceNS.get(workspaceId);
				if (wsNamespace == null) {
					if (!Server.getResources().workspaceExists(workspaceId)) {
						//don't allow invalid workspace
						return Namespace.ns;
					}
					synchronized (workspaceNS) {
						wsNamespace = workspaceNS.get(workspaceId);
						if (wsNamespace == null) {
							wsNamespace = new WorkspaceNamespace();
							workspaceNS.put(workspaceId, wsNamespace);
							// log the newly registered workspace
							JournalLogger.logDebugPlus(4, 184, new Object[]{workspaceId});
						}
					}
				}
				namespace = wsNamespace;
			}
		}
		return namespace;
	}
	
	/**
	 * Return all workspace ids
	 */
	public static String[] getWorkspaces() {
		// The map keeps workspace ids in sorted order, and the same order applies to every
		// iteration below.
		return workspaceNS.keySet().toArray(new String[0]);
	}

    public static boolean workspacesExists(String workspaceId){
        return workspaceNS.containsKey(workspaceId);
    }

	/**
	 * return all package instances for a workspace
	 * 
	 * @param workspaceId
	 * 
	 * @return null if the workspace is unknown
	 */
	public static NSPackage[] getPackages(String workspaceId) {
		WorkspaceNamespace wkns = workspaceNS.get(workspaceId);
		if (wkns == null) {
			return null;
		}
		return wkns.getAllPackages();
	}
	
	/**
	 * Return all workspaces packages.
	 */
	public static NSPackage[] getAllWorkspacesPackages() {
		ArrayList<NSPackage> pkgs = new ArrayList<NSPackage>();
		for (Map.Entry<String, WorkspaceNamespace> entry : workspaceNS.entrySet()) {
			pkgs.addAll(entry.getValue().getAllPackagesAsList());
		}
		// The array's runtime type is Package, so any NSPackage that is not a Package would cause
		// toArray to throw ArrayStoreException.
		com.wm.app.b2b.server.Package[] pkg = new com.wm.app.b2b.server.Package[pkgs.size()];
		pkgs.toArray(pkg);
		return pkg;		
	}
	
	/**
	 * Return the node with the given name from each user workspace, null where a workspace
	 * does not contain it.
	 * 
	 * @param nsName
	 */
	public static List<NSNode> getNodeFromUserWorkspaces(NSName nsName){
		List<NSNode> nodes = new ArrayList<NSNode>();
		for (Map.Entry<String, WorkspaceNamespace> entry : workspaceNS.entrySet()) {
			// The returned list has one entry per workspace in id order, with null where a
			// workspace does not contain the node, so the size always equals the workspace count.
			nodes.add(entry.getValue().getThisNode(nsName));
		}
		
		return nodes;
	}
	
	/**
	 * Return the ids of all user workspaces containing the node.
	 * 
	 * @param nsName
	 */
	public static List<String> getUserWorkspaceContainingNodes(NSName nsName){
		List<String> nodes = new ArrayList<String>();
		for (Map.Entry<String, WorkspaceNamespace> entry : workspaceNS.entrySet()) {
			NSNode thisNode = entry.getValue().getThisNode(nsName);
			// This assumes the node's package is a server Package.
			if(thisNode != null)
				nodes.add(((com.wm.app.b2b.server.Package) entry.getValue().getThisNode(nsName).getPackage()).getWorkspaceId());
		}
		
		return nodes;
	}

    /**
     * return all package instances for root and all of the workspaces
     * 
     * @return all package instances from all namespaces
     */
    public static NSPackage[] getAllPackages() {
        ArrayList<NSPackage> pkgs = new ArrayList<NSPackage>();
        pkgs.addAll(Namespace.ns.getAllPackagesAsList());
        for (Map.Entry<String, WorkspaceNamespace> entry : workspaceNS.entrySet()) {
            pkgs.addAll(entry.getValue().getAllPackagesAsList());
        }
        com.wm.app.b2b.server.Package[] pkg = new com.wm.app.b2b.server.Package[pkgs.size()];
        pkgs.toArray(pkg);
        return pkg;
    }	

    /**
	 * 
	 * return package instance for workspaceId and package name.
	 * @param name
	 *            package name
	 * @param workspaceId
	 * @return null if the workspace or the package is not found
	 */
	public static NSPackage getPackage(String name, String workspaceId) {
		WorkspaceNamespace wkns = workspaceNS.get(workspaceId);
		if (wkns == null) {
			return null;
		}
		return wkns.getPackage(name);
	}
	
	/**
	 * workspace namespace is removed from the namespace
	 * 
	 * @param workspaceId
	 */
	public static void remove(String workspaceId) {
		// Once a workspace is removed, a later getNamespace call for the same id, if that
		// workspace still exists, creates a new, empty namespace for it.
		workspaceNS.remove(workspaceId);
		JournalLogger.logDebugPlus(5, 184, new Object[]{workspaceId});
	}

}
