/*
 * Declares an asset property holding a Boolean. It passes the key, the names and the required and
 * secret flags to BaseProperty with type BOOLEAN.
 */
package com.talrero.is.dynamicvariables.assets.impl;

import com.talrero.is.dynamicvariables.assets.PropertyType;

/**
 * A true/false property of an asset.
 */
public class BooleanProperty extends BaseProperty<Boolean> {

	public BooleanProperty(String key, String name, String displayName, boolean required, boolean secret) {
		super(key, name, displayName, PropertyType.BOOLEAN, required, secret);
	}
}
