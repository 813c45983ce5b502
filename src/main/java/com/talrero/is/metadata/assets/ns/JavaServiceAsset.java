/*
 * Represents a Java service as an asset of the Java service type, keeping the service object so
 * its implementing class name can be read on demand.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetType;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.Package;

/**
 * The Java Service Asset.
 */
public class JavaServiceAsset extends BaseServiceAsset
{
  private final JavaService js;

  public JavaServiceAsset (JavaService js, Package pkg)
  {
    super (js, pkg);
    this.js = js;
  }

  @Override
  public AssetType getType ()
  {
    return AssetType.JAVA_SERVICE;
  }

  public String getClassName ()
  {
    return js.getClassName ();
  }
}
