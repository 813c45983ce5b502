/*
 * Wraps an adapter listener namespace node as an asset, passing the node and package straight to
 * the node asset base and reporting the OTHER category.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetCategoryType;
import com.wm.lang.ns.NSNode;

/**
 * Metadata model for adapter listeners
 */
public class AdapterListenerAsset extends NSNodeAsset
{

  public static final String NSNODE_TYPE = "AdapterRuntimeListener";

  /**
   * Constructs an AdapterListenerAsset Asset.
   */
  public AdapterListenerAsset(NSNode      conn, 
                              com.wm.app.b2b.server.Package pkg)
  {
    super(conn, pkg);
  }


  @Override
  public AssetCategoryType getCategory()
  {
    return AssetCategoryType.OTHER;
  }
}
