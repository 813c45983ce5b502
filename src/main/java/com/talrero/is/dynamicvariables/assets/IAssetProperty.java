package com.talrero.is.dynamicvariables.assets;

/**
 * One property of an asset: its configuration variable key, name, display name, type, value and
 * whether it is required or secret.
 */
public interface IAssetProperty {

	String getKey();

	String getName();

	String getDisplayName();

	PropertyType getType();

	Object getValue();

	boolean isRequired();

	boolean isSecret();
}
