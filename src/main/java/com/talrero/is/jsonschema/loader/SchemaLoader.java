/*
 * Turns a JsonValue into a Schema through the everit loader and reports an invalid document as
 * this package's SchemaException.
 */
package com.talrero.is.jsonschema.loader;

import com.talrero.is.jsonschema.Schema;
import com.talrero.is.jsonschema.SchemaException;

/**
 * Loads a schema document into a Schema.
 */
public final class SchemaLoader {

	private SchemaLoader() {
	}

	/**
	 * @throws SchemaException when the document is not a valid schema
	 */
	public static Schema load(JsonValue schemaJson) throws SchemaException {
		try {
			// The raw org.json value goes to the everit builder and the loaded schema is wrapped;
			// only everit's SchemaException is translated, keeping its message and cause.
			return new Schema(org.everit.json.schema.loader.SchemaLoader.builder().schemaJson(schemaJson.unwrap())
					.build().load().build());
		} catch (org.everit.json.schema.SchemaException e) {
			throw new SchemaException(e.getMessage(), e);
		}
	}
}
