/*
 * Groups some of an asset's properties under an id and a display name.
 */
package com.talrero.is.dynamicvariables.assets;

import java.util.List;

/**
 * A named group of an asset's properties.
 */
public interface IAssetPropertyGroup {

	String getId();

	String getName();

	List<IAssetProperty<?>> getProperties();
}
