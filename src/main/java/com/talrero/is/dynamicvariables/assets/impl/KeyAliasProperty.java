/*
 * Declares a String asset property for a key alias. It passes the key, the names and the required
 * and secret flags to BaseProperty with type KEY_ALIAS.
 */
package com.talrero.is.dynamicvariables.assets.impl;

import com.talrero.is.dynamicvariables.assets.PropertyType;

/**
 * A key alias (of a keystore) property of an asset.
 */
public class KeyAliasProperty extends BaseProperty<String> {

	public KeyAliasProperty(String key, String name, String displayName, boolean required, boolean secret) {
		super(key, name, displayName, PropertyType.KEY_ALIAS, required, secret);
	}
}
