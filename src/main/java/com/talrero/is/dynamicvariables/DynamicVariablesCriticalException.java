/*
 * A checked exception outside the DynamicVariablesException family, so handlers of that type never
 * catch it.
 */
package com.talrero.is.dynamicvariables;

/**
 * A failure that stops the server start.
 */
public class DynamicVariablesCriticalException extends Exception {

	private static final long serialVersionUID = 1L;

	public DynamicVariablesCriticalException(String message) {
		super(message);
	}
}
