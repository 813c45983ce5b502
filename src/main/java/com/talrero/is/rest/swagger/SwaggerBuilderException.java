/*
 * A checked exception for failures while building from a Swagger or OpenAPI document; the cause
 * form takes its message from the cause, or null when the cause is null.
 */
package com.talrero.is.rest.swagger;

/**
 * Raised when a REST descriptor, its services or its document types cannot be built from a
 * Swagger or OpenAPI document.
 */
public class SwaggerBuilderException extends Exception {

	private static final long serialVersionUID = 1L;

	public SwaggerBuilderException(String message) {
		super(message);
	}

	public SwaggerBuilderException(Throwable cause) {
		super(cause == null ? null : cause.getMessage(), cause);
	}
}
