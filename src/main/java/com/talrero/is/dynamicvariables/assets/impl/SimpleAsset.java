/*
 * Holds an asset's identity (category, type, id and display name), which is fixed at construction.
 * It also holds parts that are filled in afterwards: a source metadata map, an ordered list of
 * property groups, a state and a single value. The getters hand out the live map and the live
 * list, so every holder of the asset sees changes made through them or through the add methods.
 */
package com.talrero.is.dynamicvariables.assets.impl;

import com.talrero.is.dynamicvariables.assets.IAsset;
import com.talrero.is.dynamicvariables.assets.IAssetPropertyGroup;
import com.talrero.is.dynamicvariables.assets.State;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * An asset with its property groups.
 */
public class SimpleAsset implements IAsset {

	/**
	 * Null when the three-argument constructor is used.
	 */
	private final String category;
	private final String type;
	private final String assetId;
	private final String displayName;
	/**
	 * Starts empty. The package constructor adds the key packageName only when the package name is
	 * not null, and addSourceMetadata replaces the value of a key that is already present.
	 */
	private final Map<String, Object> sourceMetadata = new HashMap<>();
	private final List<IAssetPropertyGroup> propertyGroups = new ArrayList<>();
	/**
	 * Both start as null and stay null until they are set.
	 */
	private State state;
	private Object value;

	public SimpleAsset(String category, String type, String assetId, String displayName) {
		this.category = category;
		this.type = type;
		this.assetId = assetId;
		this.displayName = displayName;
	}

	/** An asset of a type with no category: type, id and display name. */
	public SimpleAsset(String type, String assetId, String displayName) {
		this(null, type, assetId, displayName);
	}

	/** An asset of a package: type, id, display name, package and category. */
	public SimpleAsset(String type, String assetId, String displayName, String packageName, String category) {
		// Delegates with the arguments reordered: here the category comes last, but in the main
		// constructor it comes first.
		this(category, type, assetId, displayName);
		if (packageName != null) {
			sourceMetadata.put("packageName", packageName);
		}
	}

	public String getCategory() {
		return category;
	}

	public String getType() {
		return type;
	}

	public String getAssetId() {
		return assetId;
	}

	public String getDisplayName() {
		return displayName;
	}

	public Map<String, Object> getSourceMetadata() {
		return sourceMetadata;
	}

	public void addSourceMetadata(String key, Object value) {
		sourceMetadata.put(key, value);
	}

	public State getState() {
		return state;
	}

	public void setState(State state) {
		this.state = state;
	}

	/** The asset's value, for assets that are one value (a global variable). */
	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public List<IAssetPropertyGroup> getPropertyGroups() {
		return propertyGroups;
	}

	public void addPropertyGroup(IAssetPropertyGroup group) {
		propertyGroups.add(group);
	}
}
