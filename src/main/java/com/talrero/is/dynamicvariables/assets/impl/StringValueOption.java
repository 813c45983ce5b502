/*
 * Wraps a String and its label as a LookupOption. The arguments are the value first, then the
 * label.
 */
package com.talrero.is.dynamicvariables.assets.impl;

/**
 * A string value a property may take, with its label.
 */
public class StringValueOption extends LookupOption {

	public StringValueOption(String value, String label) {
		super(label, value);
	}
}
