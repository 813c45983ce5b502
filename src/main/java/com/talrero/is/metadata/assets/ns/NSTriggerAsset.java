/*
 * Presents a trigger as a routing rule asset under the OTHER category, reporting no triggered,
 * subscribed or connection assets.
 */
package com.talrero.is.metadata.assets.ns;

import com.talrero.is.metadata.assets.Asset;
import com.talrero.is.metadata.types.AssetCategoryType;
import com.wm.app.b2b.server.Package;
import com.wm.lang.ns.NSTrigger;

import java.util.ArrayList;

/**
 * Asset to present trigger information.
 *
 */
public class NSTriggerAsset extends RoutingRuleAsset
{
    
	
	public NSTriggerAsset(NSTrigger trigger, Package pkg)
	{
	    super(trigger, pkg);
	}
	
	@Override
	public AssetCategoryType getCategory() {
		return AssetCategoryType.OTHER;
	}
	
	@Override
	public ArrayList<Asset> getTriggersAssets() {
		// Each call returns a new empty list, so a caller's changes never reach another call.
		return new ArrayList<Asset>() ;
	}
	@Override
	public ArrayList<Asset> getSubscribesToAssets() {
		return new ArrayList<Asset>() ;
	}
	
	@Override
	public ArrayList<Asset> getConnectionsAssets() {
		return new ArrayList<Asset>() ;
	}
}
