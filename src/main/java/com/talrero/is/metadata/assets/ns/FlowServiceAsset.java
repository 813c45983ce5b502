/*
 * Wraps a flow service as an asset. The constructor reads the service hints to decide whether it
 * is a process step wrapper, initializes the service, then walks its flow tree depth first to
 * collect every invoked service. The collected list is fixed after construction and handed out as
 * copies, and the wrapper flag selects which asset type is reported.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetType;
import com.talrero.is.util.IDataMap;
import com.wm.app.b2b.server.FlowSvcImpl;
import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.data.IData;
import com.wm.lang.flow.FlowElement;
import com.wm.lang.flow.FlowInvoke;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;

import java.util.ArrayList;
import java.util.Collection;

/**
 * The Flow Service Asset.
 */
public class FlowServiceAsset extends BaseServiceAsset
{
  private final Collection<NSServiceAsset> _services;
  private final boolean _isProcessWrapper;

  public FlowServiceAsset (FlowSvcImpl flow, Package pkg)
  {
    super (flow, pkg);
    IData hints = flow.getHints ();
    if (hints != null)
    {
      IDataMap hintsMap = new IDataMap (hints);
      Object val = hintsMap.get ("StepMappingService");
      // Only a hint whose string form is exactly "true" sets the flag, so "TRUE" or a missing key
      // leaves it false.
      _isProcessWrapper = val != null && "true".equals (val.toString ());
    }
    else
    {
      _isProcessWrapper = false;
    }
    _services = new ArrayList<NSServiceAsset>();
    
    flow.initializeService ();
    
    FlowRoot flowRoot = flow.getFlowRoot();
    extractFlowNodes(flowRoot);
  }

  public final void extractFlowNodes(FlowElement elmt)
  {
    if ((elmt instanceof FlowInvoke))
    {
      FlowInvoke invoke = (FlowInvoke) elmt;
      NSName svcName = invoke.getService();
      // The namespace lookup only supplies the invoked service's package, and an unresolved name
      // is still recorded, with a null package.
      NSNode svcNode = Namespace.current().getNode(svcName);
      if (svcName != null)
      {
        _services.add(new NSServiceAsset(svcName, svcNode == null ? null : (Package) svcNode.getPackage()));
      }
    }

    // Children are visited whether or not this element is an invoke, so invokes nested at any
    // depth are found, and a service invoked twice is listed twice.
    FlowElement[] flowNodes = elmt.getNodes();
    if (flowNodes != null)
    {
      for (FlowElement fe : flowNodes)
      {
        extractFlowNodes(fe);
      }
    }
  }

  public boolean isProcessWrapper ()
  {
    return _isProcessWrapper;
  }

  public Collection<NSServiceAsset> getServices ()
  {
    return new ArrayList<NSServiceAsset> (_services);
  }

  @Override
  public AssetType getType ()
  {
    return isProcessWrapper() ? AssetType.PROCESS_STEP_WRAPPER_SERVICE : AssetType.FLOW_SERVICE;
  }
}
