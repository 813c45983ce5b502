/*
 * Wraps an int and its label as a LookupOption, boxing the int. The arguments are the value first,
 * then the label.
 */
package com.talrero.is.dynamicvariables.assets.impl;

/**
 * A integer value a property may take, with its label.
 */
public class IntegerValueOption extends LookupOption {

	public IntegerValueOption(int value, String label) {
		super(label, value);
	}
}
