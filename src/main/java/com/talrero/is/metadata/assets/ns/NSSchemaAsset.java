/*
 * Wraps a schema node as a type definition asset, reporting the schema asset type and the schema's
 * own modifiable flag.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetType;
import com.talrero.is.metadata.util.APConfiguration;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSSchema;

/**
 * An ASF asset which wraps an NSSchema.
 * 
 */
public class NSSchemaAsset extends TypeDefAsset {

	private final NSSchema _schema;

	public NSSchemaAsset(NSSchema schema, Package pkg)
	{
		super(schema, pkg);
		_schema = schema;
	}

	@Override
	public AssetCategoryType getCategory()
	{
		// The inherited category is used only when the configuration enables CSAF; otherwise the
		// schema is reported under OTHER.
		return (APConfiguration.getInstance().isCSAFEnabled() ? super.getCategory() : AssetCategoryType.OTHER);
	}

	@Override
	public AssetType getType() { return AssetType.SCHEMA; }
	
	@Override
	public boolean isModifiable() { return _schema.isModifiable(); }

}
