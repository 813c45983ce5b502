/*
 * Holds a group's fixed id and name and an ordered list of its properties. addProperty appends to
 * the list in call order and keeps duplicates.
 */
package com.talrero.is.dynamicvariables.assets.impl;

import com.talrero.is.dynamicvariables.assets.IAssetProperty;
import com.talrero.is.dynamicvariables.assets.IAssetPropertyGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A named group of asset properties.
 */
public class SimpleAssetPropertyGroup implements IAssetPropertyGroup {

	private final String id;
	private final String name;
	private final List<IAssetProperty<?>> properties = new ArrayList<>();

	public SimpleAssetPropertyGroup(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getId() {
		return id;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the live list, so callers can add or remove properties through it directly.
	 */
	public List<IAssetProperty<?>> getProperties() {
		return properties;
	}

	public void addProperty(IAssetProperty<?> property) {
		properties.add(property);
	}
}
