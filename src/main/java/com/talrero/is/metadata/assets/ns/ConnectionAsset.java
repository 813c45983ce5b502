/*
 * Abstract base for connection assets that forwards each of its five constructor forms unchanged
 * to the matching node asset constructor. The forms run from a node and package alone up to node,
 * namespace name, package, name and display name. Each subclass must report its asset type.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetType;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

/** 
 * Abstract base class for connection metadata model assets.
 */
public abstract class ConnectionAsset 
  extends NSNodeAsset
{
    
  public ConnectionAsset(NSNode      node, 
                         com.wm.app.b2b.server.Package pkg)
  {
    super( node, pkg);
  }

  public ConnectionAsset(NSNode      node, 
                         com.wm.app.b2b.server.Package pkg,
                         String      name)
  {
    super( node, pkg, name);
  }

  public ConnectionAsset(NSNode      node, 
                         com.wm.app.b2b.server.Package pkg, 
                         String      name,
                         String      displayName)
  {
    super( node, pkg, name, displayName);
  }

  public ConnectionAsset(NSName nodeName, 
                         com.wm.app.b2b.server.Package pkg)
  {
    super( nodeName, pkg);
  }
  
  /**
   * BrokerConnectionAsset uses this form with null node, namespace name and package, so its asset
   * is identified by the name strings alone.
   */
  public ConnectionAsset(NSNode      node, 
                         NSName      nsName,
                         com.wm.app.b2b.server.Package pkg,
                         String      name,
                         String      displayName)
  {
    super(node, nsName, pkg, name, displayName);
  }

  public abstract AssetType getType();
}
