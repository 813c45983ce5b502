/*
 * Wraps a boolean and its label as a LookupOption, boxing the boolean. The arguments are the value
 * first, then the label.
 */
package com.talrero.is.dynamicvariables.assets.impl;

/**
 * A boolean value a property may take, with its label.
 */
public class BooleanValueOption extends LookupOption {

	public BooleanValueOption(boolean value, String label) {
		super(label, value);
	}
}
