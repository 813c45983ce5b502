/*
 * Declares an asset property holding a Long. It passes the key, the names and the required and
 * secret flags to BaseProperty with type LONG.
 */
package com.talrero.is.dynamicvariables.assets.impl;

import com.talrero.is.dynamicvariables.assets.PropertyType;

/**
 * A long whole-number property of an asset.
 */
public class LongProperty extends BaseProperty<Long> {

	public LongProperty(String key, String name, String displayName, boolean required, boolean secret) {
		super(key, name, displayName, PropertyType.LONG, required, secret);
	}
}
