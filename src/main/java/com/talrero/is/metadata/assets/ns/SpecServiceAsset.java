/*
 * Wraps a specification service, built either from the loaded SpecService or from its namespace
 * name alone. It reports the spec category and the specification asset type.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetType;
import com.wm.app.b2b.server.SpecService;
import com.wm.lang.ns.NSName;

public class SpecServiceAsset extends BaseServiceAsset {

	public SpecServiceAsset(SpecService spec, com.wm.app.b2b.server.Package pkg) {
		super(spec, pkg);
	}

	public SpecServiceAsset(NSName specName, com.wm.app.b2b.server.Package pkg) {
		super(specName, pkg);
	}

	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.SPEC;
	}

	@Override
	public AssetType getType() {
		return AssetType.SPECIFICATION;
	}
	
}
