/*
 * Represents a flat file dictionary node of a package as a type-definition asset with a fixed
 * asset type and a category that depends on a configuration switch.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetType;
import com.talrero.is.metadata.util.APConfiguration;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSNode;

/**
 * The Flat File Dictionary Asset.
 */
public class FlatFileDictionaryAsset extends TypeDefAsset
{
  public static final String NSNODE_TYPE = "Document Part Holder";

  public FlatFileDictionaryAsset (NSNode conn, Package pkg)
  {
    super (conn, pkg);
  }

  @Override
  public AssetCategoryType getCategory ()
  {
    APConfiguration conf = APConfiguration.getInstance();
    // The switch is read from the configuration instance on every call, so the category follows
    // its current value rather than the value at construction.
    return conf.isCSAFEnabled() ? super.getCategory() : AssetCategoryType.OTHER;
  }

  @Override
  public AssetType getType ()
  {
    return AssetType.FLAT_FILE_DICTIONARY;
  }
}
