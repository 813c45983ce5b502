/*
 * Represents a GraphQL descriptor node as an asset and lists the services and document types it
 * references. Both lookups first check that the wrapped node really is a descriptor and return an
 * empty list otherwise. The lists are rebuilt on each call, and the constructors simply forward to
 * the base node asset.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.graphql.NSGraphQLDescriptor;
import com.talrero.is.graphql.NSGraphQLRef;
import com.talrero.is.metadata.types.AssetType;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSReference;

import java.util.ArrayList;
import java.util.List;

public class NSGraphQLDescriptorAsset extends NSNodeAsset
{

  public NSGraphQLDescriptorAsset (NSName nodeName, Package pkg)
  {
    super (nodeName, pkg);
  }

  public NSGraphQLDescriptorAsset (NSNode node, NSName nsName, Package pkg, String name, String displayName)
  {
    super (node, nsName, pkg, name, displayName);
  }

  public NSGraphQLDescriptorAsset (NSNode node, Package pkg, String name, String displayName)
  {
    super (node, pkg, name, displayName);
  }

  public NSGraphQLDescriptorAsset (NSNode node, Package pkg, String name)
  {
    super (node, pkg, name);
  }

  public NSGraphQLDescriptorAsset (NSNode node, Package pkg)
  {
    super (node, pkg);
  }

  public List<NSServiceAsset> getServices ()
  {
    List<NSServiceAsset> svcAssets = new ArrayList<NSServiceAsset>();
    NSGraphQLDescriptor endpoint = null;
    NSNode node = getNode();
    if (node instanceof NSGraphQLDescriptor)
    {
      endpoint = (NSGraphQLDescriptor) node;
    }
    else
    {
      return svcAssets; // we received an unsupported NSNode
    }
    // Each referenced service becomes an asset with no package, and duplicates are dropped through
    // contains, which relies on the service asset's equals, so the list keeps first-seen order.
    NSReference[] svcs = NSGraphQLRef.getServices(endpoint);
    for (NSReference svc : svcs)
    {
      NSServiceAsset svcAsset = new NSServiceAsset(svc.getReference(), null);
      if (svcAsset != null && !svcAssets.contains(svcAsset))
      {
        svcAssets.add(svcAsset);
      }
    }
    return svcAssets;
  }

  public List<NSRecordAsset> getDocumentTypes ()
  {
    List<NSRecordAsset> docAssets = new ArrayList<NSRecordAsset>();
    NSGraphQLDescriptor endpoint = null;
    NSNode node = getNode();
    if (node instanceof NSGraphQLDescriptor)
    {
      endpoint = (NSGraphQLDescriptor) node;
    }
    else
    {
      return docAssets; // we received an unsupported NSNode
    }
    // Document types are not looked up in the namespace: a fresh record in the current namespace
    // is given each referenced name, so each asset carries only the name, and repeated references
    // are not removed.
    NSReference[] docs = NSGraphQLRef.getDocumentTypes(endpoint);
    for (NSReference doc : docs)
    {
      NSRecord nsrec = new NSRecord(Namespace.current());
      nsrec.setNSName(doc.getReference());
      NSRecordAsset doctypeAsset = new NSRecordAsset(nsrec, null);
      docAssets.add(doctypeAsset);
    }
    return docAssets;
  }
  
  @Override
  public AssetType getType ()
  {
    return AssetType.GRAPHQL_ENDPOINT;
  }
  
}
