/*
 * Represents a namespace folder acting as a REST resource and collects the assets found inside it.
 * hasRESTMethod decides whether a folder qualifies: it looks for a direct child service in the
 * given package whose node name is one of the REST method names. PackageAsset.readInterface
 * returns such folders and fills their members through addMember.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.lang.ObjectExt;
import com.talrero.is.metadata.assets.Asset;
import com.talrero.is.metadata.assets.ContainerAsset;
import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetType;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSService;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

public class RESTResourceAsset extends ServiceInterface implements ContainerAsset {
	
	
	public static final String REST_URI_ROOT = "uri://is/ns/.rest/";
	
	public static String createName(NSName name, com.wm.app.b2b.server.Package pkg) {
		// Builds the name as package name, slash, full node name; for example package Orders and
		// folder a.b give "Orders/a.b". Returns null if either input is null.
		return (name != null && pkg != null) ? (pkg.getName()+"/"+name.getFullName()) : null;
	}
	
	private final List<Asset> _members;
	
	public static final Collection<String> REST_METHOD_NAMES = Arrays.<String>asList(
		"_get", "_put", "_post", "_delete", "_patch",
		"_default");
	
	public static boolean hasRESTMethod(Interface iface,
			com.wm.app.b2b.server.Package pkg) {
		NSNode[] children = iface.getNodes();
		for (NSNode child : children) {
			if (child instanceof NSService) {
				// Only services belonging to the given package count, so a folder whose method
				// services sit in another package is not a REST resource for this one.
				if (ObjectExt.areEqual(pkg, (com.wm.app.b2b.server.Package) child.getPackage())) {
					if (REST_METHOD_NAMES.contains(child.getNSName().getNodeName().toString())) {
						return true;
					}
				}
			}
		}
		return false;
	}
	
	
	public RESTResourceAsset(Interface iface, com.wm.app.b2b.server.Package pkg) {
		super(iface, pkg);
		
		_members = new ArrayList<Asset>();
	}
	
	@Override
	public void addMember(Asset member) {
		// There is no duplicate check, and getMembers returns this same list, so callers see later
		// additions and can change the list.
		_members.add(member);
	}

	@Override
	public List<Asset> getMembers() {
		return _members;
	}

	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.REST;
	}

	@Override
	public String getOriginURI() {
		return null;
	}
	
	@Override
	public AssetType getType() {
		return AssetType.REST_SERVICE;
	}
	
	
}
