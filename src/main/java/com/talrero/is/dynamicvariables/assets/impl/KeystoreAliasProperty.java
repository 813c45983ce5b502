/*
 * Declares a String asset property for a keystore alias. It passes the key, the names and the
 * required and secret flags to BaseProperty with type KEYSTORE_ALIAS.
 */
package com.talrero.is.dynamicvariables.assets.impl;

import com.talrero.is.dynamicvariables.assets.PropertyType;

/**
 * A keystore alias property of an asset.
 */
public class KeystoreAliasProperty extends BaseProperty<String> {

	public KeystoreAliasProperty(String key, String name, String displayName, boolean required, boolean secret) {
		super(key, name, displayName, PropertyType.KEYSTORE_ALIAS, required, secret);
	}
}
