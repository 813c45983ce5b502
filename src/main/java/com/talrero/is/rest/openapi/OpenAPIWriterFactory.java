/*
 * Supplies Jackson ObjectWriters that pretty-print OpenAPI models as JSON or YAML, using one
 * shared factory instance.
 */
package com.talrero.is.rest.openapi;

import com.fasterxml.jackson.databind.ObjectWriter;

import io.swagger.v3.core.util.Json;
import io.swagger.v3.core.util.Yaml;

final class OpenAPIWriterFactory {

	private static OpenAPIWriterFactory _instance;

	private OpenAPIWriterFactory() {
	}

	public static OpenAPIWriterFactory createInstance() {
		if (_instance == null) {
			_instance = new OpenAPIWriterFactory();
		}
		return _instance;
	}

	public ObjectWriter createWriter(final OpenAPIFormat format) {
		ObjectWriter writer = null;

		// Any format other than JSON, null included, gets the YAML writer.
		if (format == OpenAPIFormat.JSON) {
			writer = Json.pretty();
		} else {// YAML
			writer = Yaml.pretty();
		}
		return writer;
	}
}
