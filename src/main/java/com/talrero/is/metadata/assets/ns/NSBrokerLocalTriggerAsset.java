package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.types.AssetType;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSBrokerLocalTrigger;
import com.wm.lang.ns.NSTrigger;

/**
 * The Broker Local Trigger Asset.
 */
public abstract class NSBrokerLocalTriggerAsset extends NSTriggerAsset
{

  public NSBrokerLocalTriggerAsset (NSBrokerLocalTrigger trigger, Package pkg)
  {
    // NSBrokerLocalTrigger is not statically an NSTrigger, so cast through Object
    super ((NSTrigger) (Object) trigger, pkg);
  }

  @Override
  public AssetType getType ()
  {
    return AssetType.BROKER_TRIGGER;
  }
}
