/*
 * Declares an asset property holding a String. It passes the key, the names and the required and
 * secret flags to BaseProperty with type STRING.
 */
package com.talrero.is.dynamicvariables.assets.impl;

import com.talrero.is.dynamicvariables.assets.PropertyType;

/**
 * A text property of an asset.
 */
public class StringProperty extends BaseProperty<String> {

	public StringProperty(String key, String name, String displayName, boolean required, boolean secret) {
		super(key, name, displayName, PropertyType.STRING, required, secret);
	}
}
