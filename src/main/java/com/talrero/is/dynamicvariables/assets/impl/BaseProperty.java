package com.talrero.is.dynamicvariables.assets.impl;

import com.talrero.is.dynamicvariables.assets.IAssetProperty;
import com.talrero.is.dynamicvariables.assets.PropertyType;

/**
 * An asset property of one value type.
 */
public abstract class BaseProperty<T> implements IAssetProperty {

	private final String key;
	private final String name;
	private final String displayName;
	private final PropertyType type;
	private final boolean required;
	private final boolean secret;
	private T value;

	protected BaseProperty(String key, String name, String displayName, PropertyType type, boolean required, boolean secret) {
		this.key = key;
		this.name = name;
		this.displayName = displayName;
		this.type = type;
		this.required = required;
		this.secret = secret;
	}

	public String getKey() {
		return key;
	}

	public String getName() {
		return name;
	}

	public String getDisplayName() {
		return displayName;
	}

	public PropertyType getType() {
		return type;
	}

	public T getValue() {
		return value;
	}

	public void setValue(T value) {
		this.value = value;
	}

	public boolean isRequired() {
		return required;
	}

	public boolean isSecret() {
		return secret;
	}
}
