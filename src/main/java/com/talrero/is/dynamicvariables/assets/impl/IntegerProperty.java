/*
 * Declares an asset property holding an Integer. It passes the key, the names and the required and
 * secret flags to BaseProperty with type INTEGER.
 */
package com.talrero.is.dynamicvariables.assets.impl;

import com.talrero.is.dynamicvariables.assets.PropertyType;

/**
 * A whole-number property of an asset.
 */
public class IntegerProperty extends BaseProperty<Integer> {

	public IntegerProperty(String key, String name, String displayName, boolean required, boolean secret) {
		super(key, name, displayName, PropertyType.INTEGER, required, secret);
	}
}
