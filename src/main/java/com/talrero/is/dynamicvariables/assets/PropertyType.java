/*
 * Value types an asset property may have, fixed per property at construction.
 */
package com.talrero.is.dynamicvariables.assets;

/**
 * The value types of asset properties.
 */
public enum PropertyType {
	STRING, BOOLEAN, INTEGER, LONG, BIG_DECIMAL, KEYSTORE_ALIAS, TRUSTSTORE_ALIAS, KEY_ALIAS
}
