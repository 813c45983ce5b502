/*
 * Unchecked exception for schema loading failures; it always carries both a message and a cause.
 */
package com.talrero.is.jsonschema;

/**
 * Thrown when a JSON schema cannot be loaded (a keyword of the wrong type, a bad reference...).
 */
public class SchemaException extends RuntimeException {

	private static final long serialVersionUID = 1L;

	public SchemaException(String message, Throwable cause) {
		super(message, cause);
	}
}
