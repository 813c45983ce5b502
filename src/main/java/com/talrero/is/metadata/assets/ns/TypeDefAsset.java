package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetType;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for document type assets. Subclasses override the origin URI, type and schema domain as
 * needed.
 */
public abstract class TypeDefAsset extends NSNodeAsset {

	public TypeDefAsset(NSNode node, com.wm.app.b2b.server.Package pkg) {
		super(node, pkg);
	}

	public TypeDefAsset(NSNode node, com.wm.app.b2b.server.Package pkg, String name) {
		super(node, pkg, name);
	}

	public TypeDefAsset(NSNode node, com.wm.app.b2b.server.Package pkg, String name, String displayName) {
		super(node, pkg, name, displayName);
	}

	public TypeDefAsset(NSName nodeName, com.wm.app.b2b.server.Package pkg) {
		super(nodeName, pkg);
	}

	public TypeDefAsset(NSNode node, NSName nsName, com.wm.app.b2b.server.Package pkg, String name, String displayName) {
		super(node, nsName, pkg, name, displayName);
	}

	/**
	 * Always true here; subclasses may narrow it.
	 */
	public boolean isModifiable() {
		return true;
	}

	/**
	 * Most of the time there isn't an OriginURI. If there is, add it to a list of one.
	 * 
	 * @return List of origin URIs, or empty, never {@code null}
	 */
	public List<String> getOriginURIs() {
		List<String> originURIs = new ArrayList<>();
		String originURI = getOriginURI();
		if (originURI != null) {
			originURIs.add(originURI);
		}
		return originURIs;
	}

	/**
	 * Some NS have origin URIs, so override this.
	 * 
	 * @return origin URI, or null
	 */
	public String getOriginURI() { return null; }

	@Override
	public AssetType getType() {
		// Returns null by default, so callers must handle a missing type unless a subclass sets
		// one.
		return null; 
	}

	public String getSchemaDomain() {
		return null;
	}

	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.DOCTYPE;
	}
}
