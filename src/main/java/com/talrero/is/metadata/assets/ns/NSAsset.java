/*
 * Base for assets that live in the Integration Server namespace. It fixes the location to NS,
 * stores the owning package together with its name, and adds that name to the checksum data built
 * by the superclass.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.assets.Asset;
import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetLocationType;
import com.talrero.is.metadata.types.ProductType;
import com.talrero.is.metadata.util.URIFactory;
import com.wm.app.b2b.server.Package;

import java.net.URI;
import java.util.Map;

/**
 * The base class for all NSAssets. Other Namespace Assets will extend from here. This class takes
 * care of handling the package of the Asset and other NS nuances.
 */
public abstract class NSAsset extends Asset
{

  public static final AssetLocationType LOCATION_TYPE_NS = AssetLocationType.NS;

  private final Package _pkg;
  private final String _pkgName;

  public static URI createURI (AssetCategoryType category, String name, URIFactory.UriType uriType)
  {
    return createURI (LOCATION_TYPE_NS, category, name, uriType);
  }

  public NSAsset (Package pkg)
  {
    // A null package leaves the name null too; the two-argument form lets a caller supply a name
    // without a package object.
    this (pkg, pkg == null ? null : pkg.getName ());

  }

  public NSAsset (Package pkg, String pkgName)
  {
    _pkg = pkg;
    _pkgName = pkgName;
  }

  @Override
  public AssetLocationType getLocation ()
  {
    return LOCATION_TYPE_NS;
  }

  public Package getPackage ()
  {
    return _pkg;
  }

  public String getPackageName ()
  {
    return _pkgName;
  }

  public ProductType getProductType ()
  {
    return ProductType.WEBMETHODS_INTEGRATION_SERVER;
  }

  @Override
  public Map<String, String> getChecksumData ()
  {
    Map<String, String> data = super.getChecksumData ();
    // Including the package name means the same node held in two packages produces different
    // checksum data.
    data.put ("package", _pkgName);
    return data;
  }
}
