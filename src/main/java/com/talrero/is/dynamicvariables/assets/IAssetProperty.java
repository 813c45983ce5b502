/*
 * Describes one property of an asset with its value typed as T; its key ties it to a configuration
 * variable.
 */
package com.talrero.is.dynamicvariables.assets;

/**
 * One property of an asset: its configuration variable key, name, display name, type, value and
 * whether it is required or secret.
 */
public interface IAssetProperty<T> {

	String getKey();

	String getName();

	String getDisplayName();

	PropertyType getType();

	T getValue();

	/** The configuration variable key of the property. */
	default String getPropertyKey() {
		return getKey();
	}

	boolean isRequired();

	boolean isSecret();
}
