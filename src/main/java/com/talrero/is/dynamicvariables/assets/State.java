/*
 * The two states an asset with an on/off setting can be in.
 */
package com.talrero.is.dynamicvariables.assets;

/**
 * Whether an asset is enabled.
 */
public enum State {
	ENABLED, DISABLED
}
