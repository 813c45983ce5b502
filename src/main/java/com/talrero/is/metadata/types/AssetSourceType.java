package com.talrero.is.metadata.types;

/**
 * Possible assets' source types.
 *
 */
public enum AssetSourceType {

	/**
	 * The only source type currently defined.
	 */
	IS
}
