/*
 * Three location names as plain constants, carrying no data.
 */
package com.talrero.is.metadata.types;

public enum AssetLocationType {

	NS, IS, TN
}
