/*
 * Treats a base service as a DotNet service asset that classifies itself as ESBDotNetServiceAsset
 * and reports the DOT_NET_SERVICE type.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetType;
import com.wm.app.b2b.server.BaseService;

public class DotNetServiceAsset extends BaseServiceAsset
{
  public DotNetServiceAsset(BaseService bs, com.wm.app.b2b.server.Package pkg)
  {
    super(bs, pkg);
  }

  @Override
  protected String onJAXRClassification()
  {
    return "ESBDotNetServiceAsset";
  }

  @Override
  public AssetType getType()
  {
    return AssetType.DOT_NET_SERVICE;
  }

}
