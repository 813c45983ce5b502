package com.talrero.is.metadata.assets;

import java.util.List;

/**
 * This represents an asset that contains other assets.
 */
public interface ContainerAsset extends IAsset
{
	/**
	 * Adds one asset to this container's members.
	 */
	void addMember(Asset member);
	List<Asset> getMembers();
}
