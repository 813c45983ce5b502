/*
 * Represents a JMS trigger as an asset, exposing its connection alias name and the services its
 * routing rules invoke; those services also serve as the trigger's related assets.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.assets.Asset;
import com.talrero.is.metadata.types.AssetType;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSJMSTrigger;
import com.wm.msg.JMSRoutingRule;

import java.util.ArrayList;

/**
 * The NS JMS Trigger Asset.
 */
public class NSJMSTriggerAsset extends NSTriggerAsset
{
  private final NSJMSTrigger _trigger;

  public NSJMSTriggerAsset (NSJMSTrigger trigger, Package pkg)
  {
    super (trigger, pkg);
    _trigger = trigger;
  }

  private NSJMSTrigger getNSJMSTrigger ()
  {
    return _trigger;
  }

  public String getConnectionAlias ()
  {
    return getNSJMSTrigger ().getAliasName ();
  }

  @Override
  public ArrayList<Asset> getTriggersAssets ()
  {
    return new ArrayList<Asset> (getServices ());
  }

  public ArrayList<NSServiceAsset> getServices ()
  {
    ArrayList<NSServiceAsset> svcAssets = new ArrayList<NSServiceAsset> ();
    ArrayList<JMSRoutingRule> rules = getNSJMSTrigger ().getRoutingRules ();
    // A trigger with no routing rules yields an empty list.
    if (rules != null)
    {
      for (JMSRoutingRule rule : rules)
      {
        Package rulePkg = null;
        // The package is always null here, so each service is identified by name alone, and a
        // service named by several rules is listed once.
        NSServiceAsset svcAsset = new NSServiceAsset (rule.getServiceName (), rulePkg);
        if (svcAsset != null && !svcAssets.contains (svcAsset))
        {
          svcAssets.add (svcAsset);
        }
      }
    }
    return svcAssets;
  }

  @Override
  public AssetType getType ()
  {
    return AssetType.JMS_TRIGGER;
  }
}
