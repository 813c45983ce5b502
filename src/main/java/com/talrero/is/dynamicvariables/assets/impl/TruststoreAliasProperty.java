/*
 * Declares a String asset property for a truststore alias. It passes the key, the names and the
 * required and secret flags to BaseProperty with type TRUSTSTORE_ALIAS.
 */
package com.talrero.is.dynamicvariables.assets.impl;

import com.talrero.is.dynamicvariables.assets.PropertyType;

/**
 * A truststore alias property of an asset.
 */
public class TruststoreAliasProperty extends BaseProperty<String> {

	public TruststoreAliasProperty(String key, String name, String displayName, boolean required, boolean secret) {
		super(key, name, displayName, PropertyType.TRUSTSTORE_ALIAS, required, secret);
	}
}
