/*
 * Pairs a configuration value as read with its value after variable replacement, so callers can
 * tell whether replacement changed it.
 */
package com.talrero.is.dynamicvariables;

/**
 * A configuration value after its variable references were replaced, and whether any were.
 */
public class DynamicVariable {

	private final String originalValue;
	private final String value;

	public DynamicVariable(String originalValue, String value) {
		this.originalValue = originalValue;
		this.value = value;
	}

	public String getOriginalValue() {
		return originalValue;
	}

	public String getValue() {
		return value;
	}

	public boolean isReplaced() {
		// A null value never counts as replaced; for example original "$env{A}" with value "x"
		// gives true, while two equal strings give false.
		return value != null && !value.equals(originalValue);
	}
}
