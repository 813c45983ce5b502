/*
 * Wraps an Everit schema so that callers can validate without touching Everit types.
 */
package com.talrero.is.jsonschema;

import com.talrero.is.jsonschema.loader.JsonValue;

/**
 * A loaded JSON schema, draft 4, 6 or 7 as its "$schema" names (draft 4 when none), that
 * validates JSON instances.
 */
public class Schema {

	private final org.everit.json.schema.Schema schema;

	public Schema(org.everit.json.schema.Schema schema) {
		this.schema = schema;
	}

	/**
	 * @throws ValidationException when the instance breaks the schema
	 */
	public void validate(JsonValue instance) throws ValidationException {
		try {
			// Everit's exception, nested causes included, is translated into this package's
			// ValidationException; other runtime exceptions pass through unchanged.
			schema.validate(instance.unwrap());
		} catch (org.everit.json.schema.ValidationException e) {
			throw new ValidationException(e);
		}
	}
}
