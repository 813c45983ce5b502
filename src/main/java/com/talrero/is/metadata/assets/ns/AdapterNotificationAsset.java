/*
 * Describes an adapter notification node as a routing rule asset whose related assets come from
 * the node's declared dependencies. Each dependency name is resolved in the current namespace.
 * getTriggersAssets keeps services and record types, and getConnectionsAssets keeps nodes whose
 * type value is the adapter connection type. Unresolved names are skipped in both lookups, and
 * getSubscribesToAssets returns an empty list.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.assets.Asset;
import com.talrero.is.metadata.types.AssetCategoryType;
import com.talrero.is.metadata.types.AssetType;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSReference;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSType;

import java.util.ArrayList;

/**
 * Metadata extractor for adapter notifications
 */
public class AdapterNotificationAsset extends RoutingRuleAsset
{

  public static final String NSNODE_TYPE = "AdapterRuntimeNotification";

  /**
   * Constructs an AdapterNotificationAsset Asset.
   */
  public AdapterNotificationAsset(NSNode      node, 
                                  com.wm.app.b2b.server.Package pkg)
  {
    super(node, pkg);
  }


  @Override
  public AssetCategoryType getCategory()
  {
    return AssetCategoryType.OTHER;
  }

  
  @Override
  public ArrayList<Asset> getTriggersAssets()
  {
    ArrayList<Asset> triggersAssets = new ArrayList<>();

    NSReference[] references = getNode().getDependencies();

    // A node with no dependencies yields an empty list rather than null.
    if (references == null) 
      return triggersAssets;

    for (NSReference reference : references)
    {
      NSName nsName = reference.getReference();
      // The name is looked up in the live namespace, so a dependency that does not resolve gives
      // null and falls through without being added.
      NSNode nsNode = Namespace.current().getNode(nsName);

      if (nsNode instanceof NSService)
      {
        com.wm.app.b2b.server.Package svcPkg = null;
        // Services are wrapped by name with no package, and the contains check keeps an equal
        // asset from being added twice.
        NSServiceAsset svcAsset = new NSServiceAsset( nsName, svcPkg);
        if (svcAsset != null && !triggersAssets.contains(svcAsset))
        {
          triggersAssets.add(svcAsset);
        }
      }
      else if (nsNode != null)
      {
        NSType type = nsNode.getNodeTypeObj();
        String typeStr = type.getValue();
        // Record nodes are added without a contains check, unlike services.
        if ("record".equals(typeStr))
        {
          NSRecordAsset doctypeAsset = new NSRecordAsset( (NSRecord)nsNode,null);
          triggersAssets.add(doctypeAsset);
        }
      }
    }
        
    return triggersAssets;

  }

  @Override
  public ArrayList<Asset> getSubscribesToAssets()
  {
    ArrayList<Asset> subscribesToAssets = new ArrayList<>();
    
    return subscribesToAssets;
  }

  @Override
  public ArrayList<Asset> getConnectionsAssets()
  {
    ArrayList<Asset> connectionAssets = new ArrayList<>();

    NSReference[] references = getNode().getDependencies();

    if (references != null) 
    {
      for (NSReference reference : references)
      {
        NSName  nsName = reference.getReference();
        NSNode  nsNode = Namespace.current().getNode(nsName);
  
        if (nsNode != null)
        {
          NSType  type    = nsNode.getNodeTypeObj();
          String  typeStr = type.getValue();
          
          // Only nodes whose type value equals the adapter connection node type become connection
          // assets. Each one is built with a null package, so its constructor decodes the
          // connection's properties and calls the adapter metadata service.
          if (AdapterConnectionAsset.NSNODE_TYPE.equals(typeStr))
          {
            com.wm.app.b2b.server.Package connPkg = null;
            AdapterConnectionAsset connectionAsset = new AdapterConnectionAsset(nsNode, connPkg);
            connectionAssets.add(connectionAsset);
          }
        }
      }
    }

    return connectionAssets;
  }

  public AssetType getType()
  {
    return AssetType.ADAPTER_NOTIFICATION;
  }
}
