/*
 * Marks an adapter service as a base service asset that classifies itself as
 * ESBAdapterServiceAsset and reports the ADAPTER_SERVICE type; the two key constants are not read
 * in this class.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetType;
import com.wm.app.b2b.server.BaseService;

/**
 * Metadata model for Adapter service
 */
public class AdapterServiceAsset extends BaseServiceAsset
{
  public static final String KEY_IRTNODE_PROPERTIES = "IRTNODE_PROPERTIES";
  public static final String KEY_CONNECTION_NAME    = "connectionName";

  /**
   * Constructs an AdapterServiceAsset Asset.
   */
  public AdapterServiceAsset(BaseService as, com.wm.app.b2b.server.Package pkg)
  {
    super(as, pkg);
  }

  @Override
  protected String onJAXRClassification()
  {
    return "ESBAdapterServiceAsset";
  }

  public AssetType getType()
  {
    return AssetType.ADAPTER_SERVICE;
  }
}
