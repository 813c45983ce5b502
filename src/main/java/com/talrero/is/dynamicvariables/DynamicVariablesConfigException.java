/*
 * Signals that a configuration asset could not be found, read or changed; being a
 * DynamicVariablesException, handlers of that type catch it too.
 */
package com.talrero.is.dynamicvariables;

/**
 * A configuration asset could not be found, read or changed.
 */
public class DynamicVariablesConfigException extends DynamicVariablesException {

	private static final long serialVersionUID = 1L;

	public DynamicVariablesConfigException(String message) {
		super(message);
	}

	public DynamicVariablesConfigException(Throwable cause) {
		super(cause);
	}
}
