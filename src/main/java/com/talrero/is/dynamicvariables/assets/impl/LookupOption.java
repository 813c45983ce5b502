/*
 * Pairs a fixed label with an untyped value for one lookup choice. The typed subclasses only
 * decide what kind of value is passed in.
 */
package com.talrero.is.dynamicvariables.assets.impl;

import com.talrero.is.dynamicvariables.assets.ILookupOption;

/**
 * A value a property may take, with its label.
 */
public class LookupOption implements ILookupOption {

	private final String label;
	private final Object value;

	public LookupOption(String label, Object value) {
		this.label = label;
		this.value = value;
	}

	public String getLabel() {
		return label;
	}

	public Object getValue() {
		return value;
	}
}
