/*
 * A fixed set of asset category names, with no fields or behavior.
 */
package com.talrero.is.metadata.types;

public enum AssetCategoryType {
	PACKAGE, FOLDER, SERVICE, SPEC, DOCTYPE, PROFILE, REST, WSD, WSDL, OTHER, JMS, BROKER
}
