package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSType;

import java.util.Vector;

/**
 * 
 * This class represents the namespace that resolves nodes and packages in the
 * workspace first and falls back to the root namespace.
 *
 */
		
public class WorkspaceNamespace extends Namespace{
	
	
	 /*
	  * Looks the node up in the workspace namespace, then in the root namespace.
	  * For the root (null name) the nodes of both namespaces are merged.
	  * @param com.wm.lang.ns.NSName node
	  * @returns com.wm.lang.ns.NSNode
	  */
	 public NSNode getNode(NSName node) {
         //First lets check if the node present in workspace namespace 
         NSNode nsNode = super.getNode(node);

         //check in root namespace . if node == null , meaning just looking for folder, then need to merge workspace  nodes to root ns
         if (nsNode == null || node == null) {
             // For a null name the root lookup is always made, since both folders' children are
             // merged below.
             NSNode rootNsNode = ns.getNode(node);
             
              if (node == null) {
   			   Interface _ns = new Interface(this, null);
 			  Vector merged = new Vector();
 	          // Both lookups are cast to Interface, so for a null name each namespace's root must
 	          // be an Interface; the workspace nodes come first in the merged list.
 	          merged.addAll(((Interface)nsNode).nodes);
 			  merged.addAll(((Interface)rootNsNode).nodes);
 			  _ns.nodes = merged;
 			 nsNode = _ns;
                
              } else {
                 // A workspace node hides a root node of the same name; the root node is used only
                 // when the workspace has none.
                 nsNode = rootNsNode;
              }
           }
         return nsNode;
     }

		/**
		 * Like getNode but confined to the workspace namespace: no root fallback, and for a null
		 * name only the workspace nodes are wrapped.
		 */
		public NSNode getThisNode(NSName node) {
			NSNode nsNode = super.getNode(node);
			if (nsNode == null || node == null) {
				if (node == null) {
					Interface _ns = new Interface(this, null);
					_ns.nodes = ((Interface) nsNode).nodes;
					nsNode = _ns;
				}
			}
			return nsNode;
		}

		
		/**
		 * Check if the service exists in the workspace or in the root namespace
		 */
	public boolean nodeExists(NSName name) {
		// The workspace is checked first; the root namespace is consulted only when the workspace
		// answers false.
		boolean nodeExists = super.nodeExists(name);
		if(nodeExists == false)
			nodeExists = ns.nodeExists(name);
		return nodeExists;
	};
	
	/**
	 * Looks the package up in the workspace, then in the root namespace.
	 * 
	 * @param  name (pkg name)
	 * @return NSPackage
	 */
	public NSPackage getPackage(String name) {

		NSPackage nsPackage = super.getPackage(name);
		if (nsPackage == null) {
			nsPackage = ns.getPackage(name);
		}
		return nsPackage;

	}
	/**
	 * Gets all the workspace and root namespace pkgs.
	 * @return the root namespace pkgs followed by the workspace pkgs
	 */
	public NSPackage[] getAllPackages(){ 
		NSPackage[] workspacePkgs =  super.getAllPackages();
		NSPackage[] rootPks  = ns.getAllPackages();
		// Each element is copied into a Package array, so every package from either namespace must
		// be a com.wm.app.b2b.server.Package or arraycopy throws ArrayStoreException. Example: 3
		// root and 2 workspace packages give 5, root first.
		com.wm.app.b2b.server.Package[] allPkgs = new com.wm.app.b2b.server.Package[rootPks.length + workspacePkgs.length];
		System.arraycopy(rootPks, 0, allPkgs, 0, rootPks.length);
		System.arraycopy(workspacePkgs, 0, allPkgs, rootPks.length, workspacePkgs.length);
         
		return allPkgs ;

	}

	/**
	 * Results are concatenated with no de-duplication, so a node present in both namespaces is
	 * listed twice.
	 */
	public IData[] getNodeList(NSType filter) {
		 IData[] workspaceNodeList =super.getNodeList(filter);
		 IData[] rootNodeList = ns.getNodeList(filter);

		 IData[] nodeList = null;
	       //Root namespace nodes first, then the workspace nodes
			nodeList = new IData[rootNodeList.length + workspaceNodeList.length ];
			System.arraycopy(rootNodeList, 0, nodeList, 0, rootNodeList.length);
			System.arraycopy(workspaceNodeList, 0, nodeList, rootNodeList.length, workspaceNodeList.length);
			return nodeList;
	}

	public Vector getNodes(com.wm.app.b2b.server.Package pkg) {
		Vector nodesVector = super.getNodes(pkg);
		// An empty workspace result counts as absent, so the root namespace's nodes are returned
		// instead.
		if(nodesVector == null || nodesVector.isEmpty())
			nodesVector = ns.getNodes(pkg);
		return nodesVector;
	}

}
