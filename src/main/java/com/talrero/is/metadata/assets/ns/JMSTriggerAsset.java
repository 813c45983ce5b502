/*
 * Adapts a JMS trigger to the namespace JMS trigger asset, passing the trigger and its package
 * through unchanged.
 */
package com.talrero.is.metadata.assets.ns;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.jms.consumer.JMSTrigger;

/**
 * The JMS Trigger Asset.
 */
public class JMSTriggerAsset extends NSJMSTriggerAsset
{
  public JMSTriggerAsset (JMSTrigger trigger, Package pkg)
  {
    super (trigger, pkg);
  }
}
