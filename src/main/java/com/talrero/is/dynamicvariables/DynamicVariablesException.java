/*
 * Base checked exception of configuration variable failures; the config and encryption exceptions
 * extend it, so one catch of this type handles all three.
 */
package com.talrero.is.dynamicvariables;

/**
 * A failure while applying or reading configuration variables.
 */
public class DynamicVariablesException extends Exception {

	private static final long serialVersionUID = 1L;

	public DynamicVariablesException(String message) {
		super(message);
	}

	public DynamicVariablesException(Throwable cause) {
		super(cause);
	}

	public DynamicVariablesException(String message, Throwable cause) {
		super(message, cause);
	}
}
