/*
 * Wraps a package's reference data descriptor as a service-style asset whose type is reported as
 * reference data.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetType;
import com.wm.app.b2b.server.referenceData.NSReferenceDataDescriptor;

public class ReferenceDataAsset extends BaseServiceAsset {
	
	public ReferenceDataAsset(NSReferenceDataDescriptor refData, com.wm.app.b2b.server.Package pkg) {
		super(refData, pkg);
	}

	@Override
	public AssetType getType() {
		return AssetType.REFERENCE_DATA;
	}
	
}
