/*
 * Represents a namespace folder as a container asset. Its identifier is the package name joined to
 * the folder's full name. Member assets are added one at a time, kept in insertion order and
 * returned as a copy.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.assets.Asset;
import com.talrero.is.metadata.assets.ContainerAsset;
import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetType;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.List;

/**
 * The Interface Asset.
 */
public class InterfaceAsset extends NSNodeAsset implements ContainerAsset
{

  private final String _identifier;
  private final List<Asset> _members;

  /**
   * Returns null when either part is missing; for example, package "Pkg" and folder "a.b" give
   * "Pkg/a.b".
   */
  public static String createName (NSName name, Package pkg)
  {
    if (name == null || pkg == null)
    {
      return null;
    }

    return pkg.getName () + "/" + name.getFullName ();
  }

  public InterfaceAsset (Interface iface, Package pkg)
  {
    super (iface, pkg);
    NSName ifcName = iface.getNSName ();
    _identifier = InterfaceAsset.createName (ifcName, pkg);
    _members = new ArrayList<Asset> ();
  }

  @Override
  public void addMember (Asset member)
  {
    // There is no duplicate or null check, so the same member can appear more than once.
    _members.add (member);
  }

  @Override
  public String getIdentifier ()
  {
    return _identifier;
  }

  /**
   * A folder counts when the package store has a description path for its name, while any other
   * node counts only when its package is this very Package object, compared by identity and not by
   * name.
   */
  protected boolean packageContains (Package pkg, NSNode node)
  {
    if (node == null)
    {
      return false;
    }
    if (node.getNodeTypeObj ().equals (NSInterface.TYPE))
    {
      return pkg.getStore ().descriptionPathExists (node.getNSName ());
    } else
    {
      return pkg == (Package) node.getPackage ();
    }
  }

  @Override
  public AssetCategoryType getCategory ()
  {
    return AssetCategoryType.FOLDER;
  }

  @Override
  public AssetType getType ()
  {
    return AssetType.INTERFACE;
  }

  @Override
  public List<Asset> getMembers ()
  {
    return new ArrayList<Asset> (_members);
  }
}
