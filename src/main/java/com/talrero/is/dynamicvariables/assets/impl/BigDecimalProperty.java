/*
 * Declares an asset property holding a java.math.BigDecimal. The constructor passes the key, the
 * names and the required and secret flags to BaseProperty with type BIG_DECIMAL.
 */
package com.talrero.is.dynamicvariables.assets.impl;

import com.talrero.is.dynamicvariables.assets.PropertyType;

/**
 * A decimal property of an asset.
 */
public class BigDecimalProperty extends BaseProperty<java.math.BigDecimal> {

	public BigDecimalProperty(String key, String name, String displayName, boolean required, boolean secret) {
		super(key, name, displayName, PropertyType.BIG_DECIMAL, required, secret);
	}
}
