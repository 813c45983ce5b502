/*
 * Wraps a REST resource node as an asset and resolves the services its operations reference into
 * service assets. Each constructor hands its arguments to the matching base constructor, and all
 * but the name-only one also keep the resource node for getServices.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetType;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSRESTResource;
import com.wm.lang.ns.rest.RESTResource;

import java.util.ArrayList;
import java.util.Set;

/**
 * 
 * provide navigation through Rest resource to services
 *
 */

public class  NSRESTResourceAsset extends NSNodeAsset {

	/**
	 * Stays null when the asset is built from a name alone, so getServices then returns an empty
	 * list.
	 */
	NSRESTResource restResource;
	
	public NSRESTResourceAsset(NSRESTResource node, com.wm.app.b2b.server.Package pkg) {
		super(node, pkg);
		restResource = (NSRESTResource) node ;
	}
	
	public NSRESTResourceAsset(NSName nodeName,com.wm.app.b2b.server.Package pkg) { 
    	    super(nodeName, pkg);
	}
	
	public NSRESTResourceAsset(NSRESTResource node, com.wm.app.b2b.server.Package pkg, String name){
		super(node, pkg, name);
		restResource = node;
	}
	
	public NSRESTResourceAsset(NSRESTResource node, com.wm.app.b2b.server.Package pkg, String name, String displayName){
		super(node, pkg, name, displayName);
		restResource = node;
	}
	
	public NSRESTResourceAsset(NSRESTResource node, NSName nsName, com.wm.app.b2b.server.Package pkg, String name, String displayName){
		super(node, nsName, pkg, name, displayName);
		restResource = node;
	}
	
	public ArrayList<NSServiceAsset> getServices() {
		ArrayList<NSServiceAsset> svcAssets = new ArrayList<NSServiceAsset>();
		if (restResource == null) {
			return svcAssets;
		}

		// A resource without a resource definition yields no services; otherwise each service name
		// from its operations becomes a name-only service asset with no package, added only when
		// the list does not already contain an equal one.
		RESTResource resource = restResource.getResource();
		if (resource != null) {
			final Set<NSName> svcs = (Set<NSName>) restResource
					.getRESTResourceServices(resource.getOperations());
			for (NSName svc : svcs ) {
				NSServiceAsset svcAsset = new NSServiceAsset(svc, null);
				if (svcAsset != null && !svcAssets.contains(svcAsset))
					svcAssets.add(svcAsset);
			}
		}
		return svcAssets;

	}
	
	 @Override
	public AssetType getType(){
		 return AssetType.REST_RESOURCE;
	 }
}
