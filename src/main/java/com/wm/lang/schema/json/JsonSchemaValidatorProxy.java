/*
 * Keeps one process-wide slot for a JSON schema validator. The single instance is reached through
 * getInstance, setValidator fills or replaces the slot, and getValidator reads it.
 */
package com.wm.lang.schema.json;

/**
 * Holds the JSON schema validator that the server registers at its start, for document
 * validation to hand JSON document types to.
 */
public class JsonSchemaValidatorProxy {

	private static final JsonSchemaValidatorProxy instance = new JsonSchemaValidatorProxy();

	/**
	 * Volatile, so a validator set by one thread is seen by callers on other threads without
	 * locking.
	 */
	private volatile IJSONSchemaValidator validator;

	private JsonSchemaValidatorProxy() {
	}

	public static JsonSchemaValidatorProxy getInstance() {
		return instance;
	}

	public void setValidator(IJSONSchemaValidator validator) {
		this.validator = validator;
	}

	/**
	 * @return the registered validator, null before the server registers one
	 */
	public IJSONSchemaValidator getValidator() {
		return validator;
	}
}
