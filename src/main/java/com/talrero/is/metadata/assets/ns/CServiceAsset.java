package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetType;
import com.wm.app.b2b.server.JavaService;

/**
 * Metadata model for C services
 */
public class CServiceAsset extends JavaServiceAsset
{

  /**
   * Constructs a CServiceAsset Asset.
   */
  public CServiceAsset(JavaService cs, com.wm.app.b2b.server.Package pkg)
  {
    // C services reuse the Java service model and differ only in type.
    super(cs, pkg);
  }

  @Override
  public AssetType getType()
  {
    return AssetType.C_SERVICE;
  }
}
