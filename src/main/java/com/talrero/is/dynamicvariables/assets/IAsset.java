/*
 * Describes one asset for listing and editing: its identity, its properties in groups and, where
 * its type has one, its enabled state.
 */
package com.talrero.is.dynamicvariables.assets;

import java.util.List;
import java.util.Map;

/**
 * A configured asset (user, connection, alias, ...) as the configuration variables describe it:
 * its category, type, id, display name, source metadata (e.g. its package) and property groups.
 */
public interface IAsset {

	String getCategory();

	String getType();

	String getAssetId();

	String getDisplayName();

	Map<String, Object> getSourceMetadata();

	List<IAssetPropertyGroup> getPropertyGroups();

	/** Whether the asset is enabled; null when its type has no state. */
	State getState();
}
