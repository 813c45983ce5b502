/*
 * Represents a flat file schema node of a package as a type-definition asset with a fixed asset
 * type and a category that depends on a configuration switch.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetType;
import com.talrero.is.metadata.util.APConfiguration;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSNode;

/**
 * The Flat File Schema Asset.
 */
public class FlatFileSchemaAsset extends TypeDefAsset
{
  public static final String NSNODE_TYPE = "Flat File Schema";

  public FlatFileSchemaAsset (NSNode conn, Package pkg)
  {
    super (conn, pkg);
  }

  @Override
  public AssetCategoryType getCategory ()
  {
    APConfiguration conf = APConfiguration.getInstance();
    // With the switch off the schema is filed under OTHER, and with it on it takes whatever
    // category the type-definition base reports.
    return conf.isCSAFEnabled() ? super.getCategory() : AssetCategoryType.OTHER;
  }

  @Override
  public AssetType getType ()
  {
    return AssetType.FLAT_FILE_SCHEMA;
  }
}
